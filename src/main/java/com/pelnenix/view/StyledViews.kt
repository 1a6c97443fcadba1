/*
 * Each class only forwards context and attributes to its base widget; @JvmOverloads adds the
 * (Context) and (Context, AttributeSet) constructors that Java callers and layout inflation use.
 */
package com.pelnenix.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton

// The app's themed widgets; the theme supplies their look, so they add no behaviour of their own.

class StyledTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)

/**
 * The AppCompat base keeps compatible tint support for images.
 */
class StyledImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)

class StyledLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs)

/**
 * A bare View with no content of its own.
 */
class StyledView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)

/**
 * Children still position themselves with ConstraintLayout constraints.
 */
class StyledConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs)

/**
 * Extends MaterialButton, so Material button attributes still apply.
 */
class StyledMaterialButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialButton(context, attrs)
