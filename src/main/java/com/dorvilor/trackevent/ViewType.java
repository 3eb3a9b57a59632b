package com.dorvilor.trackevent;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Kind of a tracked control, which decides what text labels its events.
 */
public enum ViewType {
    /** A button, including check boxes, switches and radio buttons: labelled by its text. */
    BUTTON,
    /** A text field: labelled by its hint, never by what the user typed. */
    EDIT_TEXT,
    /** Any other text view: labelled by its text. */
    TEXT,
    /** An image or image button: labelled by its content description. */
    IMAGE,
    /** Any other view: labelled by its content description. */
    VIEW;

    /**
     * @param view the control
     * @return the kind of the control, the most specific that matches.
     */
    public static ViewType getViewTypeForView(View view) {
        if (view instanceof Button) {
            return BUTTON;
        } else if (view instanceof EditText) {
            return EDIT_TEXT;
        } else if (view instanceof TextView) {
            return TEXT;
        } else if (view instanceof ImageView) {
            return IMAGE;
        }
        return VIEW;
    }

    /**
     * @param view a control of this kind
     * @return the label for its events, or null when the control has none.
     */
    public String getEventLabelForView(View view) {
        CharSequence label;
        switch (this) {
            case BUTTON:
            case TEXT:
                label = ((TextView) view).getText();
                break;
            case EDIT_TEXT:
                label = ((EditText) view).getHint();
                break;
            default:
                label = view.getContentDescription();
                break;
        }
        return label == null ? null : label.toString();
    }
}
