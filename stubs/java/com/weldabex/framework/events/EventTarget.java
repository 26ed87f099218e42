// Stand-in for the weldabex framework's event target: a plain bean that listeners name.
package com.weldabex.framework.events;

public class EventTarget {
}
