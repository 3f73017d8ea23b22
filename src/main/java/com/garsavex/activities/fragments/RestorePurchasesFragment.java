/*
 * Starts a store purchase restore for the signed-in user and lists the restored guides and
 * packages as cards. restore shows a waiting dialog and starts PurchaseRestorer. The result comes
 * back as an EventBus success or failure event, which closes the dialog. On success the cards are
 * filled, and a sticky page event is posted when the arguments name a page. The fragment receives
 * events only between onStart and onStop.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.adapters.RestorePurchasesListAdapter;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.PurchaseRestorer;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores the store's purchases for the signed-in user and lists what was restored. Once a
 * restore succeeds, the home screen is sent to the page named in the arguments.
 */
public class RestorePurchasesFragment extends AbstractFragment {

	/**
	 * Optional MainActivity.StartScreenPage posted as a sticky event after a successful restore.
	 */
	private static final String KEY_RETURN_TO_PAGE_AFTER_RESTORE = "KEY_RETURN_TO_PAGE_AFTER_RESTORE";
	/**
	 * When true, the restore starts as soon as the view is created, without a tap.
	 */
	private static final String KEY_START_RESTORE_AUTOMATICALLY = "KEY_START_RESTORE_AUTOMATICALLY";

	private RestorePurchasesListAdapter mAdapter;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_restore_purchases;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new RestorePurchasesListAdapter(getActivity());
		RecyclerView list = view.findViewById(R.id.restore_purchases_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(mAdapter);
		view.findViewById(R.id.restore_purchases_button).setOnClickListener(this);

		Bundle arguments = getArguments();
		// A saved state means the fragment was recreated, so the automatic restore runs only on
		// the first creation.
		if (savedInstanceState == null && arguments != null && arguments.getBoolean(KEY_START_RESTORE_AUTOMATICALLY, false)) {
			restore();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// While not registered (after onStop), a result event is not delivered here, so the
		// waiting dialog stays until the fragment registers again and another event arrives.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.restore_purchases_button) {
			restore();
		}
	}

	private void restore() {
		// Without a connection nothing starts and no waiting dialog is shown.
		if (!isInternetConnectionAvailable(null)) {
			return;
		}
		showWaitingDialog(false);
		long userId = UserAccountManager.getInstance().getSignedInUserId();
		// The adapter gets the user id before the restore starts, so the cards built for this
		// restore belong to this user.
		mAdapter.setCurrentUserId(userId);
		new PurchaseRestorer(userId, getActivity(), getLanguage()).restoreAsync();
	}

	/**
	 * EventBus calls onEventMainThread methods on the main thread, so the adapter can be changed
	 * here directly.
	 */
	public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
		dismissWaitingDialog();
		// Guide cards come first, then package cards, each in the order of the event's lists.
		List<RestoredPurchaseCardModel> cards = new ArrayList<>();
		for (GuideRestoredPurchase purchase : event.getGuideRestoredPurchases()) {
			cards.add(new GuideRestoredPurchaseCardModel(purchase));
		}
		for (PackageRestoredPurchase purchase : event.getPackageRestoredPurchases()) {
			cards.add(new PackageRestoredPurchaseCardModel(purchase));
		}
		mAdapter.setDataSource(cards);
		mAdapter.notifyDataSetChanged();

		Bundle arguments = getArguments();
		MainActivity.StartScreenPage page = arguments == null ? null
				: (MainActivity.StartScreenPage) arguments.getSerializable(KEY_RETURN_TO_PAGE_AFTER_RESTORE);
		if (page != null) {
			// Posted sticky so that MainActivity still gets the page if it subscribes after this
			// event.
			EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(page));
		}
	}

	public void onEventMainThread(RestorePurchasesFailedEvent event) {
		// The waiting dialog is replaced by an info dialog with the event's error message; the
		// list keeps its earlier cards.
		dismissWaitingDialog();
		((AbstractFragmentActivity) getActivity()).getDialogManager().showInfo(event.getErrorMessage());
	}
}
