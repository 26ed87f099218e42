package com.weldabex.log.actor;

import com.weldabex.framework.events.AutoDispatchEventListener;
import com.weldabex.framework.events.EventHandler;
import com.weldabex.log.ProjectConfig;

import org.springframework.stereotype.Component;

/**
 * 〈事件执行类Demo〉
 * 监听 weldabexLog.eventTarget 上的事件
 */
@Component
@EventHandler(target = ProjectConfig.PREFIX + "eventTarget")
public class HelloActor extends AutoDispatchEventListener {
}
