/*
 * Acts as the image loader for Html text and as a click handler that turns a TextView's spans into
 * actions. getDrawable fetches each image scaled to half the smaller screen side and falls back to
 * a placeholder icon on any failure. The click listener collects ImageSpan sources and URLSpan
 * targets. It either opens a single target directly or shows a dialog of AttachmentItem rows, and
 * processItem dispatches the chosen row. The activity, the screen size read once in the
 * constructor, and defaultDialogItem are shared by all of these paths.
 */
package mobi.melvivex.calorix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.chat.ViewImageAttachmentActivity;
import mobi.melvivex.calorix.ui.adapters.AttachmentsViewAdapter;

public class AttachmentImageGetter implements Html.ImageGetter {
		int screenWidth;
		int screenHeight;
		Activity activity;

		/**
		 * Runs the plain constructor first so activity and the screen size are set before the
		 * listener can use them.
		 */
		public AttachmentImageGetter(TextView view, Activity act) {
			this(act);
			addDefaultListener(view);
		}
		
		
		/**
		 * Header rows have every flag false, so tapping a section title does nothing; the image
		 * flag is checked before the link flag.
		 */
		private void processItem(AttachmentItem tt){
			if(tt.isImage()){
				showImage((String)tt.getValue());
			}
			else {
			if(tt.isLink()){
				showLink((String)tt.getValue());
			}
			else if(tt.isIntent()){
				// The result is delivered to the activity's onActivityResult under request code
				// 997.
				activity.startActivityForResult((Intent)tt.getValue(),997);
			}
			}
		}
		
		/**
		 * Passes the address to the viewer activity under the extra key "src".
		 */
		private void showImage(String src){
			Intent intent = new Intent(activity, ViewImageAttachmentActivity.class);
			Bundle i=new Bundle();
			i.putString("src", src);
			intent.putExtras(i);
			activity.startActivity(intent);
		}
		
		
		
		private void showLink(String lnk){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lnk));
			activity.startActivity(intent);
		}
		

		@Override
		public Drawable getDrawable(String src) {
			DisplayUtils.requestStoragePermission(activity);
			String addr="";
			// A relative path such as "/img/a.png" becomes the service URL followed by
			// "/img/a.png"; anything else is used as given.
			if(src.startsWith("/")){
				addr=ServiceLocator.getServiceUrl()+src;
			}
			else addr=src;
			
			try {
				
				// The size cap is the smaller of the two half-screen sizes, e.g. on a 1080x1920
				// screen min(540, 960) = 540.
				Bitmap img = DisplayUtils.loadScaledBitmap(addr, getMaxWidth()>getMaxHeight()?getMaxHeight():getMaxWidth(),this.activity);
				if(img!=null){
					// Bounds must match the bitmap's pixel size, because a drawable with empty
					// bounds draws nothing in the span.
					BitmapDrawable dm = new BitmapDrawable(img);
					dm.setBounds(0, 0, img.getWidth(), img.getHeight());
					return dm;
				}	
				else
					return activity.getResources().getDrawable(R.drawable.ic_action_content_picture);
			} catch (OutOfMemoryError ex) {
				// After an OutOfMemoryError the AQuery bitmap cache is dropped and a collection
				// requested, then control falls through to the placeholder below.
				try {
					com.androidquery.callback.BitmapAjaxCallback.clearCache();
					System.gc();
					Runtime.getRuntime().gc();
				} catch (Throwable tt) {
				}
				
			} catch (Throwable tt) {
				return activity.getResources().getDrawable(R.drawable.ic_action_content_picture);
			}
			return activity.getResources().getDrawable(R.drawable.ic_action_content_picture);
		}
		
		/**
		 * When set, this item is listed first in the dialog and turns off the single-target
		 * shortcuts; when the text has no spans it is run directly instead.
		 */
		AttachmentItem defaultDialogItem=null;
		public void setDefaultDialogItem(Intent intent){
			// Wraps the intent as an intent-only item so that processItem starts it for a result.
			defaultDialogItem = new AttachmentItem(intent, false, false, true);
		}
		public void setDefaultDialogItem(AttachmentItem item){
			this.defaultDialogItem = item;
		}

		/**
		 * The screen size is read only here, so later display changes do not alter the image size
		 * cap.
		 */
		public AttachmentImageGetter(Activity context) {
			super();
			this.activity = context;
			DisplayMetrics metrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			this.screenWidth = metrics.widthPixels;
			this.screenHeight = metrics.heightPixels;

		}
		
		public void addDefaultListener(TextView view) {
			view.setOnClickListener(new View.OnClickListener() {
						
						final Activity activity =AttachmentImageGetter.this.activity;
						@Override
						public void onClick(View v) {
							
							TextView vv = (TextView) v;
							
							// Text of any other type is treated as having no attachments and goes
							// to the default item.
							if (vv.getText() instanceof SpannedString) {
								List<String> imgLinks = new ArrayList<String>();
								List<String> links = new ArrayList<String>();
								SpannedString span = (SpannedString) vv
										.getText();
								// Only spans overlapping the first 10000 characters are collected.
								ImageSpan[] spans = span.getSpans(0, 10000,
										ImageSpan.class);
								if (spans != null) {
									for (int in = 0; in < spans.length; ++in) {
										String src = spans[in]
												.getSource();
										// The same relative-path rule as getDrawable is applied,
										// so the viewer receives a full address.
										if (src.startsWith("/")) {
											src = ServiceLocator
													.getServiceUrl()
													+ src;
										}
										imgLinks.add(src);

									}
								}

								URLSpan[] uspans = span.getSpans(0, 10000,
										URLSpan.class);
								if (uspans != null) {
									for (int in = 0; in < uspans.length; ++in) {
										links.add(uspans[in].getURL());

									}
								}

								// For example, one image, no links and no default item opens the
								// viewer directly, while two images lead to the dialog.
								if (links.size() == 0
										&& imgLinks.size() == 1 && defaultDialogItem==null) {
									showImage(imgLinks.get(0));
									return;
								}
								if(links.size() == 1
										&& imgLinks.size() == 0 && defaultDialogItem==null){
									showLink(links.get(0));
									return;
								}
								// The dialog is built when there is at least one image or link.
								if(links.size() > 0
										|| imgLinks.size() > 0){



								AlertDialog.Builder bld = new AlertDialog.Builder(
										activity);
								bld.setTitle(activity.getResources()
										.getString(R.string.сhat_view_attachments_title));
								final List<AttachmentItem> items = new ArrayList<AttachmentItem>();
								AttachmentItem iisimg=null;
								if(defaultDialogItem!=null){
									items.add(defaultDialogItem);
								}

								// A header row with all flags false is added first, then one row
								// per image.
								if (imgLinks.size() > 0) {
									AttachmentItem tt = new AttachmentItem(activity
											.getResources()
											.getString(
													R.string.сhat_view_attachments_pics),false,false, false);
									items.add(tt);
									for (String s : imgLinks) {
										iisimg = new AttachmentItem(s,true,false,false);
										items.add(iisimg);
									}
								}
								
								if (links.size() > 0) {
									AttachmentItem tt2 = new AttachmentItem(activity
											.getResources()
											.getString(
													R.string.сhat_view_attachments_links),false,false,false);
									items.add(tt2);
									for (String s : links) {
										AttachmentItem iis = new AttachmentItem(s,false,true,false);
										items.add(iis);
									}
								}
								
								
								// The adapter position indexes items directly, so row order here
								// must match the order the list was filled.
								bld.setAdapter(new AttachmentsViewAdapter(activity, items), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										AttachmentItem tt = items.get(arg1);
										processItem(tt);
										
									}
								});
								

								
								bld.create();
								// Showing is skipped when the activity is finishing, since its
								// window may already be gone.
								if(!activity.isFinishing()){
									bld.show();
								}
								}
								else {
									
									// Spanned text with no images and no links falls back to the
									// default item, if one is set.
									if(defaultDialogItem!=null){
										processItem(defaultDialogItem);
									}
								}
							

							} else {
								if(defaultDialogItem!=null){
									processItem(defaultDialogItem);
								}
							}
						}
					});
		}

		/**
		 * Half the screen height; this is protected, so a subclass can change the cap that
		 * getDrawable uses.
		 */
		protected int getMaxHeight()
		{
		    return screenHeight / 2;
		}
		
		protected int getMaxWidth()
		{
		    return screenWidth / 2;
		}
		
	}
