/*
 * Sync state task that does no work. Its execute always returns COMPLETE, it asks for the NEXT
 * task, and it never reports a new update.
 */
package net.zalreria.takenoko.model;

import android.content.Context;

import net.zalreria.takenoko.ApplicationData;
import net.zalreria.takenoko.model.BaseTask.ExceptionType;
import net.zalreria.takenoko.model.BaseTask.NextTaskType;

public class ENSync {

	public static class State extends ResourceData
	{
		/**
		 * Set only here, so getExpType always returns NON.
		 */
		private ExceptionType exp_type = ExceptionType.NON;
		
		public  State() 
		{
			super("ENSync-State");
		}
		
		@Override
		protected Status execute(final Context context, final ApplicationData data) 
		{
			Status ret = Status.COMPLETE;
			
			return ret;
		}
		
		@Override
		public int getSleepTime() {
			return 0;
		}
		
		@Override
		public NextTaskType getNextTaskType() {
			
			return NextTaskType.NEXT;
		}
		
		public boolean isNewUpdate() {
			
			return false;
		}
		
		@Override
		public ExceptionType getExpType() {
			
			return exp_type;
		}
		
	}
	
}
