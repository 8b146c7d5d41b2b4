/*
 * Keeps a list of listeners and calls each one's eventCallback, in the order they were added, when
 * an event is fired. fireEvent goes on only when the handler passed in is the very object given to
 * the constructor, compared by reference. The no-argument constructor leaves it null, which is
 * what the one-argument fireEvent passes. Dispatch runs over a copy taken under the lock, so
 * adding or removing a listener during a callback does not change the current round.
 */
package com.velbetia.ad.event;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public final class SimpleEvent {
	private Vector<SimpleEventListener> listeners = new Vector<SimpleEventListener>();
	private Object mHandler;

	// 两个默认的构造函数
	public SimpleEvent() {

	}

	public SimpleEvent(Object handler) {
		mHandler = handler;
	}

	// add listener: 让一个对象成为这一事件监听器
	public synchronized void addEventListener(SimpleEventListener listener) {
		listeners.add(listener);
	}

	// remove listener: 把一个对象从监听器列表中删除
	public synchronized void removeEventListener(SimpleEventListener listener) {
		listeners.remove(listener);
	}

	// enum listeners: return an enumeration of all Listener.
	protected Enumeration<SimpleEventListener> getListeners() {
		Vector<SimpleEventListener> clone = (Vector<SimpleEventListener>) listeners
				.clone();
		return clone.elements();
	}

	public void fireEvent(EventObject evt) throws SimpleEventFireException {
		fireEvent(null, evt);
	}

	// 增加handler支持，同时保证listeners不并发修改异常
	public void fireEvent(Object handler, EventObject evt)
			throws SimpleEventFireException {
		// 必须是同一个目标对象才触发
		if (handler != mHandler) {
			throw new SimpleEventFireException("handler is not support");
		}

		// 获取副本，避免触发过程中接收事件时可能出现的异常
		Vector<SimpleEventListener> curListeners;
		synchronized (this) {
			curListeners = (Vector<SimpleEventListener>) listeners.clone();

		}

		// A listener that throws ends the loop, and the rest of the copy is not called.
		int count = curListeners.size();
		for (int i = 0; i < count; i++) {
			SimpleEventListener listener = curListeners.elementAt(i);
			listener.eventCallback(evt);
		}

	}

	// 触发异常类
	public class SimpleEventFireException extends Exception {
		public SimpleEventFireException(String string) {
			super(string);
		}

	}
}
