package com.velbetia.ad.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 简单事件监听器
 */
public interface SimpleEventListener extends EventListener {

	// <E extends EventObject> 可以理解为一个语法
	// 通过extends限制这个参数必须继承自EvenntObject
	public <E extends EventObject> void eventCallback(E e);
}
