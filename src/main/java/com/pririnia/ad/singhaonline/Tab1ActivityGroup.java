/*
 * Hosts a tab as a stack of activity views inside one ActivityGroup, with Tab1CategoryActivity at
 * the root. pushContentView slides a new view in, replaceContentView swaps the top view, and
 * finish steps back one level. setFirstContentView jumps straight back to the root. When finish is
 * called with only the root left, a dialog asks whether to leave the app, and declining restores
 * the root on the stack.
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

public class Tab1ActivityGroup extends ActivityGroup{
	
    private Stack<View> viewStack;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
        // 初始化
        viewStack = new Stack<View>();

        final View cv = getLocalActivityManager().startActivity("Tab1CategoryActivity",
                new Intent(this, Tab1CategoryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                .getDecorView();

        this.pushContentView(cv);

    }
    
    public void pushContentView(View cv) {

        // Animates only when a view is already showing; the first push simply displays the view.
        if (!this.viewStack.isEmpty()) {

            View ocv = this.viewStack.lastElement();
            ocv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_inside_to_left));
            cv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_outside_to_left));

        }

        this.setContentView(cv);

        viewStack.push(cv);

    }
    
    public void replaceContentView(View cv) {

        this.setContentView(cv);

        // Keeps the depth unchanged by overwriting the top entry; on an empty stack the index is
        // -1 and Vector throws.
        viewStack.setElementAt(cv, viewStack.size()-1);

    }
    
    /**
     * With the stack [root, list, detail], detail slides out, list is discarded and root slides
     * in. This needs at least two views, because with only the root the pop empties the stack and
     * lastElement() throws.
     */
    public void setFirstContentView() {
    	
        View ocv = viewStack.pop(); 
        ocv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_inside_to_right));

        while(viewStack.size()>1) viewStack.pop();
        
        View cv = viewStack.lastElement();
        cv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_outside_to_right));
        this.setContentView(cv);

    }
    
    @Override
    public void finish() {
    	
        // Popped before the check, so the stack is empty while the exit dialog is open.
        View ocv = viewStack.pop(); 

        if (!viewStack.isEmpty()) {

            ocv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_inside_to_right));
            View cv = viewStack.lastElement();
            cv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_outside_to_right));
            this.setContentView(cv);

        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Demo Store");
            alert.setMessage("ท่านต้องการจะออกจากโปรแกรมหรือไม่?");
            alert.setPositiveButton("ใช่",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Calls the inherited finish, because this class's own finish would
                        	// pop again and reopen the dialog.
                        	Tab1ActivityGroup.super.finish();
                        }
                    });
            alert.setNegativeButton("ไม่ใช่",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Puts the root back so that the next Back press shows the dialog
                        	// again.
                        	viewStack.push(ocv);
                        }
                    });
            // Only the two buttons can close the dialog, so the stack restore cannot be bypassed.
            alert.setCancelable(false);
            alert.show();

        }

    }
    
}
