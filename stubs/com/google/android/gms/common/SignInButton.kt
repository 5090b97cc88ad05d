// Stand-in for the Google sign-in service's button: a plain platform Button, its word set by the layout.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
