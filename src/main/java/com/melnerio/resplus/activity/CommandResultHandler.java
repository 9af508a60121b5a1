/*
 * Handles the outcome of a remote command once it has finished, using the result fields on
 * TabStartActivity. For APA-0020, APA-0031 and APA-0016 it starts a CarInfoLoadTask with code 14
 * and keeps busy set. For any other failure it closes the progress dialog, clears busy,
 * keep-screen-on, the saved command and trackingId, then picks an error dialog from resultCode
 * and, for some codes, from engineOn.
 */
package com.melnerio.resplus.activity;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

final class CommandResultHandler extends Handler {
    final TabStartActivity activity;
    
    CommandResultHandler(TabStartActivity tabStartActivity) {
        super();
        this.activity = tabStartActivity;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // When the command succeeded, none of this error handling runs.
        if (!this.activity.commandSucceeded) {
            if(this.activity.resultCode != null && (this.activity.resultCode.equals("APA-0020") || this.activity.resultCode.equals("APA-0031") || this.activity.resultCode.equals("APA-0016"))) {
                // These three codes trigger a car-info reload under code 14 instead of an
                // immediate error dialog; the results go to resultHandler.
                this.activity.carInfoTask = new CarInfoLoadTask(this.activity.parentActivity, 14, this.activity.resultHandler, false, this.activity.signalInfo);
                this.activity.carInfoTask.execute(new Integer[0]);
                // busy stays true while the load task runs.
                this.activity.busy = true;
                this.activity.removeDialog(102);
                this.activity.clearSavedCommand();
                this.activity.trackingId = null;
            } else {
                // The progressDialog check means dismissDialog(102) runs only while that dialog is
                // tracked; remote use is also switched off in this case.
                if(this.activity.progressDialog != null) {
                    this.activity.dismissDialog(102);
                    this.activity.removeDialog(102);
                    this.activity.progressDialog = null;
                    this.activity.appBean.setRemoteEnabled(false);
                }

                this.activity.busy = false;
                // Clears the keep-screen-on flag on the parent window that hosts this tab.
                this.activity.getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.activity.clearSavedCommand();
                this.activity.trackingId = null;
                // A null resultCode means the request threw: the server is shown as busy.
                if(this.activity.resultCode == null) {
                    this.activity.showDialog(23);
                } else {
                    // APA-0012 and APA-0015 each choose between two dialogs by engineOn; for
                    // example, APA-0012 with the engine on shows 46, and otherwise shows 45.
                    if(this.activity.resultCode.equals("APA-0012")) {
                        if(this.activity.engineOn) {
                            this.activity.showDialog(46);
                        } else {
                            this.activity.showDialog(45);
                        }
                    } else if(this.activity.resultCode.equals("APA-0015")) {
                        if(this.activity.engineOn) {
                            this.activity.showDialog(51);
                        } else {
                            this.activity.showDialog(50);
                        }
                    } else if(this.activity.resultCode.equals("APA-0016")) {
                        this.activity.showDialog(55);
                    } else if(this.activity.resultCode.equals("APA-0020")) {
                        this.activity.showDialog(56);
                    } else if(this.activity.resultCode.equals("APA-0031")) {
                        this.activity.showDialog(86);
                    } else if(!this.activity.resultCode.equals("APP-0007") && !this.activity.resultCode.equals("APA-0009") && !this.activity.resultCode.equals("APA-0024") && !this.activity.resultCode.equals("APA-0030")) {
                        if(this.activity.resultCode.equals("APA-0011")) {
                            this.activity.showDialog(13);
                        } else if(!this.activity.resultCode.equals("APA-0002") && !this.activity.resultCode.equals("APA-0029")) {
                            if(this.activity.resultCode.equals("APA-0003")) {
                                this.activity.showDialog(17);
                            } else if(this.activity.resultCode.equals("APA-0005")) {
                                this.activity.showDialog(29);
                            } else if(this.activity.resultCode.equals("ZZZZ-99999")) {
                                this.activity.showDialog(22);
                            } else if(this.activity.resultCode.equals("APA-0028")) {
                                this.activity.showDialog(42);
                            } else if(this.activity.engineOn) {
                                this.activity.showDialog(32);
                            } else {
                                this.activity.showDialog(24);
                            }
                        } else {
                            this.activity.showDialog(12);
                        }
                    } else {
                        this.activity.showDialog(11);
                    }
                }
            }
        }
    }
}
