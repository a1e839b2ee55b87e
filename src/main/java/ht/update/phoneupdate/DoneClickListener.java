/*
 * Button handler for the finishing dialog: it closes the clicked dialog and PhoneUpdate's progress
 * dialog, then calls OnDone on PhoneUpdate's app callback when one is set.
 */
package ht.update.phoneupdate;

import android.content.DialogInterface;

class DoneClickListener implements android.content.DialogInterface.OnClickListener
{
	DoneClickListener( PhoneUpdate Up )
	{
		phoneUpdate = Up;
	}
	
	final PhoneUpdate phoneUpdate;
	
	@Override 
    public void onClick(DialogInterface dialog, int which) 
    { 
        dialog.dismiss(); 
		phoneUpdate.mProgress.dismiss();
		
		if( phoneUpdate.Appcallback != null )
		{
			phoneUpdate.Appcallback.OnDone();
		}
    } 
};
