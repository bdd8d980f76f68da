/*
 * Stand-in for the app's launcher activity, the React Native screen of the JavaScript app, which
 * is not part of this project. The app's launch intent and rakazo:// links open it.
 */
package app.dalravel

import android.app.Activity

class MainActivity : Activity()
