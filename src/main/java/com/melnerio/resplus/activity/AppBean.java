/*
 * Holds process-wide login and session state that the activities share: status flags, a retry
 * counter, the login password, an after-login action index and a four-slot signal array.
 * Activities reach it by casting getApplication(). LoginActivity resets the counter and password
 * on create and stores the password only after a full login. MainActivity reads the from-login
 * flag and the action index to choose its first tab. The values live only in these fields; nothing
 * here saves them.
 */
package com.melnerio.resplus.activity;

import android.app.Application;

public class AppBean extends Application
{
    private boolean                     initialized           = false;
    private boolean                     loggedIn              = false;
    private boolean                     locked                = false;
    private boolean                     sessionActive         = false;
    private boolean                     remoteEnabled         = false;
    /**
     * Reset to 0 by LoginActivity.onCreate each time that screen is created.
     */
    private int                         retryCount            = 0;
    /**
     * Starts empty and is cleared again in LoginActivity.onCreate. It holds the typed password
     * only after every login request has passed.
     */
    private String                      password              ="";
    /**
     * Fixed at four slots. getSignalInfo hands out this same array, so LoginActivity's signalInfo
     * (in debuggable builds) and this field are one object, and a write through either is seen by
     * both.
     */
    private int[]                       signalInfo            = new int [4];
    /**
     * MainActivity passes this to setCurrentTab when isFromLogin is true, so it must stay within
     * the tab indexes 0 to 4.
     */
    private int                         loginAction           = 0;
    private boolean                     fromLogin             = false;
    public final void setLoginAction(int loginAction)
    {
        this.loginAction = loginAction;
    }

    public final int getLoginAction()
    {
        return loginAction;
    }

    public final void setFromLogin(boolean fromLogin)
    {
        this.fromLogin = fromLogin;
    }

    public final boolean isFromLogin()
    {
        return fromLogin;
    }

    private boolean                     flag                = false;
    public final void setFlag(boolean flag)
    {
        this.flag = flag;
    }
    public final void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public final void setPassword( String password )
    {
        this.password = password ;
    }

    public final void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public final boolean isInitialized()
    {
        return initialized;
    }

    public final void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public final boolean isLoggedIn()
    {
        return loggedIn;
    }

    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public final boolean isLocked()
    {
        return locked;
    }

    public final void setRemoteEnabled(boolean remoteEnabled)
    {
        this.remoteEnabled = remoteEnabled;
    }

    public final boolean isRemoteEnabled()
    {
        return remoteEnabled;
    }

    public final void setSessionActive(boolean sessionActive)
    {
        this.sessionActive = sessionActive;
    }

    public final boolean isSessionActive()
    {
        return sessionActive;
    }

    public final int getRetryCount()
    {
    	return retryCount;
    }

    public final String getPassword()
    {
        return password;
    }

    /**
     * Returns the array itself, not a copy, so callers change the stored values in place.
     */
    public final int[] getSignalInfo() {
        return signalInfo;
    }

    /**
     * invoked when application life cycle is created
     *
     */
    @Override
    public void onCreate() {
        // Does nothing beyond the platform call, so every field starts at its initializer value.
        super.onCreate();
    }

}
