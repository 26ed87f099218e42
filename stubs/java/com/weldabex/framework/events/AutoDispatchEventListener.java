// Stand-in for the weldabex framework's event listener base class; no events are dispatched here.
package com.weldabex.framework.events;

public abstract class AutoDispatchEventListener {
}
