/*
 * Dialog fragment that shows either a preset View or a nested AbstractFragment created from a
 * class inside a fixed container layout. The content must be chosen with setNestedView or
 * setNestedFragmentType before the view is created; setting both makes onCreateView throw. The
 * instance is retained across configuration changes, so these fields survive, and the nested
 * fragment is found again by its class's simple name instead of being added twice. Activity
 * results are forwarded to the nested fragment, any click on a view it listens to cancels the
 * dialog, and an optional dismiss listener is called after the default dismiss handling.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garsavex.R;

public class ContainerDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Also the source of the child fragment tag, via its simple name.
     */
    private Class<? extends AbstractFragment> mNestedFragmentType;
    /**
     * Kept across recreation because the instance is retained, so it may still be attached to an
     * earlier layout.
     */
    private View mNestedView;
    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the nested view, fragment type and dismiss listener, which are never
        // written to the saved state.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((mNestedFragmentType != null) && (mNestedView != null)) {
            throw new IllegalStateException("Both nested view and nested fragment type are set! "
                    + "Use either one or the other, but never both at the same time.");
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.container_dialog_fragment, container);
        if (mNestedView != null) {
            // An Android view can have only one parent, so the view is removed from its previous
            // container before it is added to the new one.
            ViewGroup oldParent = (ViewGroup) mNestedView.getParent();
            if (oldParent != null) {
                oldParent.removeView(mNestedView);
            }
            ((ViewGroup) view.findViewById(R.id.ContainerDialogFragment_Nest)).addView(mNestedView);
        }
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it; only cancel or dismiss do.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // no nested fragment => can be done already now
        if (mNestedFragmentType == null) {
            return;
        }

        // add nested fragment, if it hasn't been added yet
        String fragmentTag = mNestedFragmentType.getSimpleName();
        FragmentManager fragmentManager = getChildFragmentManager();
        AbstractFragment nestedFragment = (AbstractFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (nestedFragment == null) {
            // create nested fragment
            try {
                // newInstance needs a public no-argument constructor; any failure is rethrown as
                // IllegalStateException.
                nestedFragment = mNestedFragmentType.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Nested fragment could not be instantiated!", e);
            }
            // pass this object's arguments to the nested fragment
            nestedFragment.setArguments(getArguments());
            fragmentManager.beginTransaction().add(R.id.ContainerDialogFragment_Nest, nestedFragment, fragmentTag).commit();
            // Running pending transactions now makes the nested fragment available to
            // getNestedFragment as soon as the view is created.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AbstractFragment nestedFragment = (AbstractFragment) getChildFragmentManager().findFragmentByTag(mNestedFragmentType.getSimpleName());
        if (nestedFragment == null) {
            return;
        }
        // Passes the result on because the nested fragment does not receive it on its own here.
        nestedFragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        // Cancelling also leads to onDismiss, so the dismiss listener runs.
        getDialog().cancel();
    }

    @Override
    public void onDestroy() {
        // Clearing the type makes getNestedFragment return null after destruction.
        mNestedFragmentType = null;
        super.onDestroy();
    }

    /**
     * Return the nested fragment shown within the DialogFragment.
     */
    public final AbstractFragment getNestedFragment() {
        // Returns null when no fragment type is set, or when none with that tag is attached yet.
        return (mNestedFragmentType != null) ? (AbstractFragment) getChildFragmentManager().findFragmentByTag(mNestedFragmentType.getSimpleName()) : null;
    }

    /**
     * Set the nested fragment class and arguments to be shown in the DialogFragment.
     *
     * @param nestedFragmentType
     *            The nested fragment class.
     * @param arguments
     *            Arguments passed to the nested fragment.
     */
    public <T extends AbstractFragment> void setNestedFragmentType(Class<T> nestedFragmentType, Bundle arguments) {
        mNestedFragmentType = nestedFragmentType;
        // The arguments are stored on the container and passed to the nested fragment when it is
        // created in onViewCreated.
        setArguments(arguments);
    }

    public void setNestedView(View nestedView) {
        mNestedView = nestedView;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            // The listener runs after the default dismiss handling.
            mOnDismissListener.onDismiss(dialog);
        }
    }

}
