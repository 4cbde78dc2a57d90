/*
 * Tests the shop reached from slot 3 of page 3 on the main screen, which the shop activity is
 * started from before each test. List rows are built fresh from the adapter each time they are
 * read, so they always show the current state. Buying, wearing and undressing go through each
 * row's action button and the dialogs that follow. The item page's preview is drawn after its
 * surface is created by hand.
 */
package jp.melvono.unko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop: its list from the main screen's shop icon, and the item page with its preview. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	UnkoSimulatorActivity main;
	Unko unko;
	ShopActivity shop;

	@Before
	public void openShop() {
		main = Host.start("Ben");
		unko = main.view.unko;
		Host.frames(main.view, 8);
		Host.icon(main.view, 3, 3);
		// Host.next builds the shop from the intent that the icon tap started.
		shop = Host.next(main, ShopActivity.class);
	}

	@After
	public void stop() {
		Host.destroyed(main.view);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The row of the given item in the shop's list as it shows now. */
	View row(int item) {
		ListView list = shop.findViewById(android.R.id.list);
		// A fresh row on each call, so its labels show purchases made since the last read.
		return list.getAdapter().getView(item, null, list);
	}

	static String clickAndRead(View parent, int id) {
		parent.findViewById(id).performClick();
		// The click's dialog may be posted, so the looper runs before the latest dialog is read.
		Host.idle();
		return Host.message();
	}

	@Test
	public void shopListBuysWearsAndUndresses() {
		View window = shop.getWindow().getDecorView();
		// The balance is not fixed here; only its format is checked.
		assertTrue(text(window, R.id.shop_money).matches("You have \\d+ uncoin"));
		assertEquals(unko.GetDecorationItemSize(), ((ListView) shop.findViewById(android.R.id.list)).getAdapter().getCount());
		View coil = row(0);
		assertEquals("Coil", text(coil, R.id.shop_item_name));
		assertEquals("50 uncoin", text(coil, R.id.shop_item_price));
		assertEquals("Buy", text(coil, R.id.shop_item_action));

		assertEquals("Buy Coil for 50 uncoin?", clickAndRead(coil, R.id.shop_item_action));
		// The neutral button declines, so item 0 is neither owned nor worn.
		Host.answer(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(unko.GetHaveDecoration(0) || unko.GetDecorationEquipped(0));

		clickAndRead(row(0), R.id.shop_item_action);
		// Buying also wears the item, after which the row shows purchased and Undress.
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("You bought Coil.", Host.message());
		assertTrue(unko.GetDecorationEquipped(0));
		assertEquals("purchased", text(row(0), R.id.shop_item_price));
		assertEquals("Undress", text(row(0), R.id.shop_item_action));

		// Undress and Wear show their message straight away, with no confirmation.
		assertEquals("Ben took off Coil.", clickAndRead(row(0), R.id.shop_item_action));
		assertFalse(unko.GetDecorationEquipped(0));
		assertEquals("Wear", text(row(0), R.id.shop_item_action));
		assertEquals("Ben is wearing Coil now.", clickAndRead(row(0), R.id.shop_item_action));
		assertTrue(unko.GetDecorationEquipped(0));
	}

	@Test
	public void itemPageActsThenClosesAndPreviewsTheItem() {
		// Row 17's detail button opens its item page.
		row(17).findViewById(R.id.shop_item_detail).performClick();
		ShopDetailActivity detail = Host.next(shop, ShopDetailActivity.class);
		View window = detail.getWindow().getDecorView();
		assertEquals("Corn x10", text(window, R.id.shop_item_name));
		assertEquals("10 uncoin", text(window, R.id.shop_item_price));

		UnkoDetailSurfaceView preview = Host.find(window, UnkoDetailSurfaceView.class);
		Host.created(preview);
		try {
			// The preview's pet wears item 17 while the main pet does not, as the check after the
			// preview is destroyed shows.
			assertTrue(preview.unko.GetDecorationEquipped(17));
			Host.BitmapHolder holder = new Host.BitmapHolder(preview);
			preview.doDraw(holder);
			assertEquals(10, preview.unko.DecoToppingCount);
			// The centre pixel must be drawn.
			assertNotEquals(0, holder.bitmap.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
		} finally {
			Host.destroyed(preview);
		}
		assertFalse(unko.GetDecorationEquipped(17));

		assertEquals("Buy Corn x10 for 10 uncoin?", clickAndRead(window, R.id.shop_item_action));
		// Yes buys and wears the item; the next Yes, on the message that follows, closes the page.
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(unko.GetDecorationEquipped(17));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void oneWornItemPerFamily() {
		// Wearing item 1 takes item 0 off, so both are in one family, while item 17 stays worn.
		unko.WearDecoration(0);
		unko.WearDecoration(17);
		unko.WearDecoration(1);
		assertFalse(unko.GetDecorationEquipped(0));
		assertTrue(unko.GetDecorationEquipped(1));
		assertTrue(unko.GetDecorationEquipped(17));
	}
}
