/*
 * Runs a background loop that rebuilds a cube on a schedule. initialize stores the first due time
 * in refreshCalendar and a step (a Calendar field plus an increment) taken from the definition's
 * schedule type, or a fixed minute step when an override is given. run, under the object's lock,
 * moves the due time past the current moment, sleeps until then, calls handleRebuild(true) and
 * advances one step. die raises the stop flag and keeps interrupting until run records that it has
 * finished.
 */
package com.zalnenex.mdx;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;

import java.util.Date;

/**
 * thread to support periodic refresh of a cube
 *
 */
class RefreshThread extends Thread {
	CubeInstance mCube;
	Calendar refreshCalendar ;
	int refreshField ;
	int refreshIncrement;
	/**
	 * isTimeToDie goes through synchronized methods; isDeadYet is set only by run as its last step
	 * and polled by die.
	 */
	boolean isTimeToDie = false ;
	boolean isDeadYet = false ;
	
	static final boolean kDebug = false ;

	/**
	 * Any override of zero or less, this value included, selects the definition's schedule.
	 */
	static final int NO_OVERRIDE = -1;
	
	private synchronized void setTimeToDie(){
		isTimeToDie = true ;
	}
	
	private synchronized boolean isTimeToDie(){
		return isTimeToDie;
	}

	/**
	 * Each round interrupts any sleep in run, then waits up to 200 ms for the thread to end,
	 * repeating until run sets isDeadYet.
	 */
	public synchronized void die() {
		try{
			setTimeToDie() ;
			do{
				interrupt() ;
				join(200) ;
			}while (!isDeadYet) ;
		}catch(InterruptedException e){} 
	}
	
	public void interrupt() {
		super.interrupt();
	}
	
	public RefreshThread(CubeInstance cube, CubeDefinition definition) {
		super("Cube " + cube.getName() + " refresh thread");
		initialize(cube, definition);
	}

	public 
	synchronized
	void initialize(CubeInstance cube, CubeDefinition definition) {
		initialize(cube, definition, NO_OVERRIDE);
	}
			
	public 
	synchronized
	void initialize(CubeInstance cube, CubeDefinition definition, int nextRefreshInMinutes) {
	    isTimeToDie = false ;
	    mCube = cube ;
	    refreshCalendar = new GregorianCalendar() ;
        if (nextRefreshInMinutes > 0) {
            refreshIncrement = nextRefreshInMinutes;
            refreshField = Calendar.MINUTE;            
        } else {
            
        
    	    try {
        	    int type = definition.getScheduleType() ;
        	    int day, hour, minute, AMPM ;
        	    switch(type) {
        	    	case 0:
        	    		// minutes
        	    		refreshIncrement = definition.getHour() * 60 + definition.getMinute();
        	    		refreshField = Calendar.MINUTE ;
        	    		break ;
        	    	case 1:
        	    		// days
        	    		minute = definition.getDayMinute() ;
        	    		hour = definition.getDayHour() ;
        	    		AMPM = definition.getDayAMPM() ;
        	    		refreshCalendar.set(Calendar.SECOND, 0);
        	    		refreshCalendar.set(Calendar.MINUTE, minute);			
        	    		// HOUR takes 0 to 11 with AM_PM choosing the half, e.g. hour 14 with a
        	    		// nonzero AMPM gives HOUR 2, PM, i.e. 14:00 today.
        	    		refreshCalendar.set(Calendar.HOUR, hour % 12);
        	    		refreshCalendar.set(Calendar.AM_PM, AMPM != 0 ? Calendar.PM : Calendar.AM);
        	    		refreshField = Calendar.DAY_OF_YEAR ;
        	    		refreshIncrement = definition.getDayIncrement() ;
        	    		break ;
        	    	case 2:
        	    		// weeks
        	    		minute = definition.getWeekMinute() ;
        	    		hour = definition.getWeekHour() ;
        	    		day = definition.getWeekDay() ;
        	    		AMPM = definition.getWeekAMPM() ;
        	    		refreshCalendar.set(Calendar.SECOND, 0);
        	    		refreshCalendar.set(Calendar.MINUTE, minute);			
        	    		refreshCalendar.set(Calendar.HOUR, hour % 12);
        	    		refreshCalendar.set(Calendar.AM_PM, AMPM != 0 ? Calendar.PM : Calendar.AM);
        	    		refreshCalendar.set(Calendar.DAY_OF_WEEK, day);
        	    		// Re-setting WEEK_OF_YEAR marks it as recently set, so the calendar
        	    		// resolves the date from week of year plus DAY_OF_WEEK within the current
        	    		// week.
        	    		refreshCalendar.set(Calendar.WEEK_OF_YEAR, refreshCalendar.get(Calendar.WEEK_OF_YEAR));
        	    		refreshField = Calendar.WEEK_OF_YEAR ;
        	    		refreshIncrement = definition.getWeekIncrement() ;
        	    		break ;
        	    	case 3:
        	    		// months
        	    		minute = definition.getMonthMinute() ;
        	    		hour = definition.getMonthHour() ;
        	    		day = definition.getMonthDay() ;
        	    		AMPM = definition.getMonthAMPM() ;
        	    		refreshCalendar.set(Calendar.SECOND, 0);
        	    		refreshCalendar.set(Calendar.MINUTE, minute);			
        	    		refreshCalendar.set(Calendar.HOUR, hour % 12);
        	    		refreshCalendar.set(Calendar.AM_PM, AMPM != 0 ? Calendar.PM : Calendar.AM);
        	    		refreshCalendar.set(Calendar.DAY_OF_MONTH, day);
        	    		refreshField = Calendar.MONTH ;
        	    		refreshIncrement = definition.getMonthIncrement() ;
        	    		break ;
        	    }
    	    } catch (Exception e) { }
        }
	}

	public void run() {
		while (!isTimeToDie()) {
			try {
				// Kept when there is no recurring step, so the loop wakes each second only to
				// recheck the stop flag.
				long sleepTime = 1000;
				synchronized(this) {
					Date now = new Date();
					Date due = refreshCalendar.getTime();
					// NOTE: due date may have already happened
					// if so, bump up until the next due date
					if (refreshIncrement > 0) {
						// recurring
						// see if this one has already gone off
						sleepTime = due.getTime() - now.getTime();
						// Steps until the due time is in the future, e.g. daily at 02:00 checked
						// at 09:00 moves to tomorrow 02:00 and sleeps about 17 hours.
						while (sleepTime<0) {
							now = new Date();
							refreshCalendar.add(refreshField, refreshIncrement);
							// now see how much sleep we need
							sleepTime = refreshCalendar.getTime().getTime() - now.getTime();
						}
					}
				}
				// Sleeping outside the lock lets initialize and die acquire it meanwhile; an
				// interrupt from die lands in the catch and the loop rechecks the flag.
				sleep(sleepTime) ;
				if (refreshIncrement > 0) {
					mCube.handleRebuild(true) ;
					// Moves the due time past the one just served; if the rebuild overran it, the
					// loop above catches up on the next pass.
					refreshCalendar.add(refreshField, refreshIncrement) ;
				}
			} catch(InterruptedException e) {
			} catch (Exception e) {
			}
		}
		isDeadYet = true ;
	}
}
