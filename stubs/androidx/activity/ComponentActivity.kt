/*
 * Stand-in for AndroidX's androidx.activity.ComponentActivity, which is served only as an AAR
 * that Maven cannot put on a class path. MainActivity uses only android.app.Activity's members.
 */
package androidx.activity

open class ComponentActivity : android.app.Activity()
