package com.velbetia.ad.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer，Task包装
 * 
 */
public class AdTimer {

	private Timer timer = new Timer();
	
	private TimerTask timerTask;

	/**
	 * 创建 单次 AdTimer.
	 * 
	 * @param timerTask
	 *            定时器任务
	 * @param delay
	 *            第一次运行任务等待的时间毫秒值
	 * 
	 * @return 返回生成的 AdTimer
	 */
	public static AdTimer schedule(TimerTask timerTask, long delay) {
		AdTimer adTimer = new AdTimer(timerTask);
		adTimer.timer.schedule(timerTask, delay);
		return adTimer;
	}

	/**
	 * 创建 指定周期重复 AdTimer.
	 * 
	 * @param timerTask
	 *            定时器任务
	 * @param delay
	 *            第一次要运行任务的延迟
	 * @param period
	 *            重新运行任务的时间间隔
	 * 
	 * @return 返回生成的 AdTimer
	 */
	public static AdTimer schedule(TimerTask timerTask, long delay, long period) {
		AdTimer adTimer = new AdTimer(timerTask);
		adTimer.timer.schedule(timerTask, delay, period);
		return adTimer;
	}

	/**
	 * Constructor
	 * 
	 * @param timerTask
	 *            定时器任务
	 */
	private AdTimer(TimerTask timerTask) {
		this.timerTask = timerTask;
	}

	/**
	 * 取消定时器
	 */
	public void cancel() {
		try{
			if (timer != null) {
				timer.cancel();
				timer=null;
			}
			if(timerTask!=null){
				timerTask.cancel();
				timerTask=null;
			}
		}catch(Exception e){
			
		}
	}
}
