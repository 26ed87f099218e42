package com.weldabex.log;

import com.weldabex.framework.bean.ProjectBeanNameGenerator;
import com.weldabex.framework.events.EventTarget;
import com.weldabex.framework.module.ModuleConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;

/**
 * 〈项目配置类〉
 */
@ModuleConfig(name = ProjectConfig.NAME, domainPackages = "com.weldabex.log.domain")
@ComponentScan(basePackages = "com.weldabex.log", nameGenerator = ProjectBeanNameGenerator.class)
@PropertySource(name = "weldabexLog.env", value = "classpath:com/weldabex/log/proj.properties")
public class ProjectConfig {
    /** Module Name, prefix */
    public static final String NAME = "weldabexLog", PREFIX = NAME + ".";

    /**
     * Prefix for return-code lookup links; the module name and an underscore are appended, giving
     * ".../return-code/weldabexLog_".
     */
    public static final String RETURN_CODE_PATH = "http://test.example:8080/return-code/" + NAME + "_";

    /** General Event */
    @Bean(name = PREFIX + "eventTarget")
    public EventTarget generateEventTarget(){
        // Registered as "weldabexLog.eventTarget", the name HelloActor listens on through
        // ProjectConfig.PREFIX.
        return new EventTarget();
    }
}
