/*
 * Wires the actions of a shared options menu and builds the feedback prompt. createMenu inflates
 * the photo menu resource and attaches a click listener to each item. It removes the items that
 * don't apply: the license entry when a paid licence exists, and the promo and recommend entries
 * when the host is a PromoteActivity. The feedback entry shows the dialog from
 * buildFeedbackPromptDialog. Both of its buttons start a feedback email, differing only in whether
 * system information is included, and can then finish the activity.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import com.galvavel.util.ActivityUtil;
import com.galvavel.util.log.Logger;

/** 
 * Builds the PhotoSafe options menu and the feedback prompt dialog.
 */  
public class PhotoSafeMenuHelper{

	static final Logger logger = Logger.getLogger(PhotoSafeMenuHelper.class);
	
	/**
	 * Always returns true, which for an options-menu callback means the menu is shown. Each
	 * listener returns true to mark the click as consumed.
	 */
	public static boolean createMenu(final Activity activity, Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
    	MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.photo, menu);

        // findItem returns null for an id the inflated resource lacks, and the next call would
        // then throw a NullPointerException. So the menu resource must define the help,
        // attribution, feedback and license ids. It must also define promo and recommend wherever
        // they are not removed.
        MenuItem helpItem = menu.findItem(R.id.help);
        helpItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ActivityUtil.launch(activity, HelpActivity.class);
				return true;
			}
        });
        
		MenuItem attributionItem = menu.findItem(R.id.attribution);
        attributionItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ActivityUtil.launch(activity, AttributionActivity.class);
				return true;
			}
        });
        
        MenuItem feedbackItem = menu.findItem(R.id.feedback);
        feedbackItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				PhotoSafeMenuHelper.buildFeedbackPromptDialog(activity).show();
				return true;
			}
        });

        // Paid-licence users get no license entry at all. Everyone else gets one that opens the
        // market page of the license package.
        if (PhotoSafeLicenseClient.hasPaidLicence(activity)) {
        	menu.removeItem(R.id.license);
        } else {
        	MenuItem item = menu.findItem(R.id.license);
                item.setOnMenuItemClickListener(new OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
                	String licensePackage = "com.galvavel.photosafelicense";
                        ActivityUtil.launchMarketActivity(activity, licensePackage);
					return true;
				}
			});
        }
        
        // The item is looked up before the PromoteActivity check but is only used in the else
        // branch.
        MenuItem promoItem = menu.findItem(R.id.promo);
        // On the promote screen itself, the entry is removed so that the screen cannot launch
        // another copy of itself.
        if (activity instanceof PromoteActivity) {
        	menu.removeItem(R.id.promo);
        } else {
        	promoItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent();
					intent.setClass(activity, PromoteActivity.class);
					activity.startActivity(intent);
					return true;
				}
			});
        }
        
        MenuItem recommendItem = menu.findItem(R.id.recommend);
        if (activity instanceof PromoteActivity) {
        	menu.removeItem(R.id.recommend);
        } else {
        	// Builds a plain-text ACTION_SEND with its subject and body taken from string
        	// resources. It is wrapped in a chooser, so the user picks the sharing app on every
        	// tap.
        	recommendItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					String title = activity.getResources().getString(R.string.recommend_title);
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					String text = activity.getResources().getString(R.string.recommend_text);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					activity.startActivity(Intent.createChooser(intent, "Spread the words with"));
					return true;
				}
			});
        }
        
        return true;
	}
	
	/**
	 * The one-argument form never finishes the activity.
	 */
	public static AlertDialog buildFeedbackPromptDialog(final Activity activity) {
		return buildFeedbackPromptDialog(activity, false);
	}
	
	/**
	 * Returns the dialog unshown, so callers must call show() themselves. With finish true, the
	 * activity closes after either button and also after a cancel (back key or outside tap), so
	 * every way out of the dialog ends the activity.
	 */
	public static AlertDialog buildFeedbackPromptDialog(final Activity activity, final boolean finish) {
        Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.info).setTitle(R.string.provide_feedback);
        builder.setMessage(R.string.include_sysinfo);
	       builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Yes answers the include_sysinfo question, so system information is added to
	            	// the email.
	            	startFeedbackEmail(activity, true);

	            	if (finish) {
	            		activity.finish();
	            	}
	            }
	        });
	        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	startFeedbackEmail(activity, false);
	            	if (finish) {
	            		activity.finish();
	            	}
	            }	        	
	        });
	        // A cancel sends no email; it only applies the finish flag.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (finish) {
						activity.finish();
					}
				}
	        });
	        
		return builder.create();
	}
	
	private static boolean startFeedbackEmail(final Activity activity, boolean includeSysInfo) {
		// The boolean from FeedbackUtil is passed through, but both dialog buttons ignore it.
		return FeedbackUtil.startFeedbackEmail(activity, includeSysInfo, R.string.feedback_email_title, "feedback@mail.example");
	}
}
