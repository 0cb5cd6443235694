/*
 * Keeps a stack of content views for one tab, so screens opened inside the tab show in place and
 * going back returns through them. onCreate starts the cart activity in the local activity manager
 * and pushes its decor view as the bottom entry. pushContentView and replaceContentView add or
 * swap the top view, and finish pops one and slides back to the view below. Popping the last view
 * instead asks for confirmation before the group itself finishes.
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

public class Tab3ActivityGroup extends ActivityGroup{
    /**
     * The top element is the view set as content, except while the exit dialog is open, when the
     * stack is empty.
     */
    private Stack<View> viewStack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            viewStack = new Stack<View>();

            Intent intent = new Intent(this,Tab3CartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            View cv = getLocalActivityManager().startActivity("Tab3CartActivity", intent).getDecorView();
            pushContentView(cv);
    }

    public void pushContentView(View cv) {
        // The slide animations run only when there is a view to slide away from, so the first view
        // appears without one.
        if (!viewStack.isEmpty()) {
            View ocv = viewStack.lastElement();
            ocv.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_from_inside_to_left));
            cv.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_from_outside_to_left));
        }
        setContentView(cv);
        viewStack.push(cv);
    }
    public void replaceContentView(View cv){
        setContentView(cv);
        // Needs a non-empty stack: with none, size()-1 is -1 and setElementAt throws.
        viewStack.setElementAt(cv, viewStack.size()-1);
    }
    public void finish() {
        final View ocv = viewStack.pop();
        if (!viewStack.isEmpty()) {
            ocv.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_from_inside_to_right));
            View cv = viewStack.lastElement();
            cv.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_from_outside_to_right));            
            setContentView(cv);
        } else {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this); 
			alert.setTitle("Singha Online Shop");
			alert.setMessage("ท่านต้องการจะออกจากโปรแกรมหรือไม่?");
			alert.setPositiveButton("ใช่", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Tab3ActivityGroup.super.finish();
				}
			});
			alert.setNegativeButton("ไม่ใช่", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Puts the popped bottom view back so the stack again matches the screen that
					// is still showing.
					viewStack.push(ocv);
				}
			});
			// Not cancellable, so one of the two buttons must run, and the stack is either
			// restored or the group finishes.
			alert.setCancelable(false);
			alert.show();
        }
    }
}
