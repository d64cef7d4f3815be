/*
 * Runs PurchaseManager for the Google and Amazon providers inside a libActivity and reads the
 * engine log for itemState and finishedTransaction lines. Before each test a fresh activity and
 * BillingService are built and PurchasingManager.paid_ is reset. Tests that expect a Google
 * purchase to go through set billing_.paid_.
 */
package com.talrolio.quell.library;

import static com.talrolio.quell.library.LibActivityTest.engineLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest
{
	/**
	 * A finishedTransaction line follows each purchase and each restore; success=1 appears even
	 * when the item was not bought.
	 */
	private static final String DONE = "finishedTransaction success=1\n";

	private ActivityController<libActivity> controller_;
	private libActivity activity_;
	private PurchaseManager purchases_;
	private BillingService billing_;

	@Before
	public void startActivity()
	{
		PurchasingManager.paid_ = false;
		controller_ = Robolectric.buildActivity(libActivity.class).setup();
		activity_ = controller_.get();
		purchases_ = activity_.getPurchaseManager();
		billing_ = Robolectric.setupService(BillingService.class);
	}

	// the host installs and binds the billing stand-in
	private void startGoogle(String publicKey) throws Exception
	{
		ComponentName name = new ComponentName("com.android.vending", "BillingService");
		// Registers a service for the bind action in the Play Store package and maps its binding
		// to billing_. IabHelper's lookup then finds a service and bindService connects to it.
		// Idling the main looper delivers the connection.
		shadowOf(activity_.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(activity_.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BillingService.ACTION_BIND));
		shadowOf(activity_.getApplication()).setComponentNameAndServiceForBindService(name, billing_.onBind(null));
		purchases_.start("google", publicKey);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the host plays the buy screen; then the engine restores
	private String buyAndRestore() throws Exception
	{
		purchases_.purchase("gem");
		Intent screen = shadowOf(activity_).getNextStartedActivityForResult().intent;
		// RESULT_OK is sent only when the buy intent carries response code 0; a missing code reads
		// as 1 and cancels. The intent itself is returned as the result data.
		shadowOf(activity_).receiveResult(screen, screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
		// This call only drains the queues. engineLog reads the whole log, so the returned text
		// covers both the purchase and the restore.
		engineLog(activity_);
		purchases_.restoreMissingPurchases();
		return engineLog(activity_);
	}

	@Test
	public void noBillingServiceLeavesPurchasesUnsupported()
	{
		// No billing service is registered here, so the Google setup finds none.
		purchases_.start("google", billing_.getPublicKey());
		assertFalse(purchases_.isPurchaseSupported());
	}

	@Test
	public void unpaidGooglePurchaseIsNotBoughtAndClosingTheActivityUnbindsBilling() throws Exception
	{
		startGoogle(billing_.getPublicKey());
		// The Google flow still handles the purchase after the Amazon start, and destroying the
		// activity unbinds exactly one connection.
		purchases_.start("amazon", "");
		assertTrue(purchases_.isPurchaseSupported());
		assertEquals("itemState product=gem purchased=0\n" + DONE + DONE, buyAndRestore());
		controller_.pause().stop().destroy();
		assertEquals(1, shadowOf(activity_.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void paidGooglePurchaseIsBoughtRestoredThenConsumed() throws Exception
	{
		billing_.paid_ = true;
		startGoogle(billing_.getPublicKey());
		buyAndRestore();
		// After the consume, the final restore adds only its finishedTransaction line, so the item
		// is no longer restored.
		purchases_.consumeItem("gem");
		engineLog(activity_);
		purchases_.restoreMissingPurchases();
		assertEquals("itemState product=gem purchased=1\n" + DONE + "itemState product=gem purchased=1\n" + DONE + DONE, engineLog(activity_));
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRejected() throws Exception
	{
		billing_.paid_ = true;
		// The key comes from a second BillingService, so the signature check rejects the purchase
		// and the restore finds nothing.
		startGoogle(Robolectric.setupService(BillingService.class).getPublicKey());
		assertEquals("itemState product=gem purchased=0\n" + DONE + DONE, buyAndRestore());
	}

	@Test
	public void amazonAsksTheUserIdOnStartAndOnResume()
	{
		// The user id is expected to equal the ANDROID_ID set here, and the second log entry for
		// the tag is checked, the one written after resume.
		Settings.Secure.putString(activity_.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		purchases_.start("amazon", "");
		shadowOf(Looper.getMainLooper()).idle();
		controller_.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Amazon user id device-7", ShadowLog.getLogsForTag("amazonPurchasingObserver").get(1).msg);
	}

	@Test
	public void amazonPurchaseIsBoughtOnlyWhenPaidThenRestored() throws Exception
	{
		purchases_.start("amazon", "");
		assertTrue(purchases_.isPurchaseSupported());
		purchases_.purchase("sword");
		engineLog(activity_);
		// The first purchase runs unpaid and the second paid, and only the paid one is restored.
		PurchasingManager.paid_ = true;
		purchases_.purchase("shield");
		engineLog(activity_);
		purchases_.restoreMissingPurchases();
		assertEquals("itemState product=sword purchased=0\n" + DONE + "itemState product=shield purchased=1\n" + DONE
			+ "itemState product=shield purchased=1\n" + DONE, engineLog(activity_));
	}
}
