/*
 * Hosts the tab's screens as a stack of activity decor views inside one ActivityGroup. onCreate
 * starts the first child and pushes its view; children add screens through pushContentView or swap
 * the top with replaceContentView. finish pops one screen at a time with slide animations, and
 * when only the root view is left it asks for confirmation before really closing.
 */
package com.pririnia.ad.singhaonline;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Stack;

public class Tab4ActivityGroup extends ActivityGroup
{
	
	/**
	 * Stacked views, with the top one on screen; the root pushed in onCreate keeps it non-empty
	 * while the group is open.
	 */
	private Stack<View> viewStack;
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		viewStack = new Stack<View>();
		Intent moreIntent = new Intent(this, Tab4MoreActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View cv = getLocalActivityManager()
			.startActivity("Tab4MoreActivity", moreIntent)
			.getDecorView();
			
		pushContentView(cv);
    } 
	
	public void pushContentView(View cv)
	{
		// On the first push there is no outgoing view, so the root appears without animation.
		if (!viewStack.isEmpty())
		{
			View ocv = viewStack.lastElement();
			ocv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_inside_to_left));
			cv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_outside_to_left));
		}
		setContentView(cv);
		viewStack.push(cv);
	}
	
	public void replaceContentView(View cv)
	{
		setContentView(cv);
		// Needs a non-empty stack, since size()-1 is -1 otherwise and setElementAt throws; the top
		// is replaced in place, so a later finish skips the old view.
		viewStack.setElementAt(cv, viewStack.size()-1);
	}
	
	@Override
	public void finish()
	{
		final View ocv = viewStack.pop();
		if (!viewStack.isEmpty())
		{
			ocv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_inside_to_right));
			View cv = viewStack.lastElement();
			cv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_outside_to_right));
			setContentView(cv);
		}
		else
		{
			// Last view: ask before leaving the program
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			alert.setTitle("Example Store");
			alert.setMessage("ท่านต้องการจะออกจากโปรแกรมหรือไม่?");
			
			alert.setPositiveButton("ใช่", new DialogInterface.OnClickListener()
			{
				
				public void onClick(DialogInterface dialog, int sel)
				{
					Tab4ActivityGroup.super.finish(); 
				}
			});
			
			alert.setNegativeButton("ไม่ใช่", new DialogInterface.OnClickListener()
			{
				
				public void onClick(DialogInterface dialog, int sel)
				{
					// Declining puts the popped root back so a later finish finds it again; its
					// view never left the screen.
					Tab4ActivityGroup.this.viewStack.push(ocv); 
				}
			});

			alert.setCancelable(false);
			alert.show();
		}
	}
}
