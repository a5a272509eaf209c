/*
 * Chooses and builds the create-flow screen from the screen index saved in PrivateSettings. It
 * remembers the built layout so CreateActivity can ask whether that screen has a sliding menu.
 */
package net.zalreria.takenoko.activity;

import android.app.Activity;

import net.zalreria.takenoko.activity.create.addnote.ScreenLayoutAddNote;
import net.zalreria.takenoko.activity.create.confirmmokuji.ScreenLayoutConfirmMokuji;
import net.zalreria.takenoko.activity.create.editbacklink.ScreenLayoutEditBackLink;
import net.zalreria.takenoko.settings.PrivateSettings;
import net.zalreria.takenoko.util.Logcat;
import net.zalreria.takenoko.util.UtilityValidation;

public class CreateDistoributor {
	private static final String CLASS_NAME = "CreateDistoributor";
	private static final String TAG = "net.zalreria.takenoko.activity";
	
	/**
	 * Null until createScreenLayout runs, and isExistSliding reports false while it is null.
	 */
	private CreateActivity.Layout layout = null;
	
	public boolean isExistSliding(){
		return ( (layout == null) ? false : layout.isSlidingMenu());
	}
	
	public CreateActivity.Layout getScreenLayout(){
		return layout;
	}
	
	/**
	 * Builds a new layout on every call and replaces the remembered one.
	 */
	public CreateActivity.Layout createScreenLayout(Activity act){
		final int index = PrivateSettings.IntItem.CREATE_SCREEN.get(act);
		final CreateDistoributor.ScreenMode mode = CreateDistoributor.ScreenMode.getMode(index);
	    Logcat.log(TAG, CLASS_NAME , "createScreenLayout" , "mode:" + mode.name());
		layout = mode.getIncetance(act);
		return layout;
	}
	
	
	/**
	 * The ordinal is the value that gets saved, so reordering or inserting constants changes which
	 * screen a stored value opens. ADD_NOTE is 0, CONFIRM_MOKUJI is 1 and EDIT_BACKLINK is 2.
	 */
	public enum ScreenMode {
		ADD_NOTE {		
			public CreateActivity.Layout getIncetance(Activity act){
				return new ScreenLayoutAddNote();
			}
		},
		CONFIRM_MOKUJI {
			public CreateActivity.Layout getIncetance(Activity act){
				return new ScreenLayoutConfirmMokuji();
			}
		} ,
		EDIT_BACKLINK {
			public CreateActivity.Layout getIncetance(Activity act){
				return new ScreenLayoutEditBackLink();
			}
		} ;
		
		
		public void attachScreen(Activity act){
			PrivateSettings.IntItem.CREATE_SCREEN.save(act, this.ordinal());
		}
		
		public abstract CreateActivity.Layout getIncetance(Activity act);
		
		private static ScreenMode getMode(int index){
			return (ScreenMode) UtilityValidation.getEnumMode(index , ScreenMode.values());
		}
	}
}
