/*
 * Collects a payment slip image and sends it with order details through an ACTION_SEND chooser.
 * The image lives in the shared Agent.slip. The screen starts from whatever is stored there, and
 * capture or gallery results replace it after wide images are shrunk to Agent.CAPTURE_SIZE.
 * Sending writes Agent.slip as a JPEG into app-private storage and attaches a content URI under
 * SlipProvider.AUTHORITY with a read grant. When the chooser returns, the activity finishes with
 * RESULT_OK.
 */
package com.pririnia.ad.singhaonline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tab3Sub1SlipActivity extends Activity {

	private Handler handler;

	private ImageView iv_slip;

	/**
	 * Request codes that onActivityResult switches on to tell the capture, gallery and send
	 * results apart.
	 */
	private final int CAPTURE_PHOTO = 101;
	private final int SELECT_PHOTO = 102;
	private final int SEND_SLIP = 103;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab3sub1);

		iv_slip = (ImageView) findViewById(R.id.iv_slip);

		iv_slip.setImageBitmap(Agent.slip);

		handler = new Handler();

		Button bn_capture = (Button) findViewById(R.id.bn_capture);
		bn_capture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The camera result arrives as a Bitmap under the "data" extra, which
				// onActivityResult reads.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, CAPTURE_PHOTO);
			}
		});

		Button bn_gallery = (Button) findViewById(R.id.bn_gallery);
		bn_gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});

		Button bn_send = (Button) findViewById(R.id.bn_send);
		bn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first field from Agent.getUser serves as the customer id in the file name,
				// subject and body.
				String customerId = Agent.getUser(Tab3Sub1SlipActivity.this)[0];
				
				// get date
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				String date = sdf.format(new Date());

				SimpleDateFormat sdf2 = new SimpleDateFormat("HH-mm");
				String time = sdf2.format(new Date());
				
				// Names the file by customer, day and minute, as order_<id>_dd-MM-yyyy_HH-mm.jpg;
				// a second send in the same minute overwrites the earlier file.
				String fileName = "order_" + customerId + "_" + date + "_"
						+ time + ".jpg";

				String cusName = Agent.getCustomerName(Tab3Sub1SlipActivity.this);
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { "shop@store.example" });
				intent.putExtra(
						android.content.Intent.EXTRA_BCC,
						new String[] { "accounts@store.example",
								"staff1@store.example", "staff2@store.example", "reports@partner.example" });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"ข้อมูลการชำระค่าสินค้า Sample Store ของ "
								+ cusName + "/" + customerId);
				// The body lists the name, customer id, Agent.curOrderId, file name and
				// Agent.curTotal, and the one formatted date fills both date lines.
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"ชื่อ: " + cusName + "\r\nรหัสสมาชิก: "
								+ customerId + "\r\norderid: " + Agent.curOrderId
								+ "\r\nชื่อไฟล์: " + fileName
								+ "\r\nยอดเงิน: " + Agent.curTotal
								+ "\r\nวันที่ส่ง Email: " + date
								+ "\r\nวันที่ชำระเงิน: " + date + "\r\n");
				try {
					// kept private: the mail app reads it through SlipProvider with the grant below
					FileOutputStream fos = openFileOutput(fileName,
							MODE_PRIVATE);
					try {
						// Writes a JPEG at quality 70. If no slip was chosen, Agent.slip is null
						// and this throws, and the catch turns that into a message with no
						// chooser.
						Agent.slip.compress(CompressFormat.JPEG, 70, fos);
					} finally {
						fos.close();
					}

					// The attachment points to the provider rather than a file path, and the read
					// grant lets the chosen app open it.
					intent.putExtra(
							android.content.Intent.EXTRA_STREAM,
							Uri.parse("content://" + SlipProvider.AUTHORITY + "/"
									+ fileName));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					showMessage("ไม่พบรูปภาพ กรุณาลองใหม่อีกครั้ง");
					return;
				}

				// If no activity can take the chooser intent, a message asks the user to set up
				// email instead.
				try {
					startActivityForResult(
							Intent.createChooser(intent, "Send Slip"),
							SEND_SLIP);
				} catch (ActivityNotFoundException ex) {
					showMessage("Please, setup your email before send slip.");
				}
			}
		});
	}

	private void showMessage(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(Tab3Sub1SlipActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Reports RESULT_CANCELED and leaves Agent.slip as it is, so the same image shows on the
		// next visit.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		switch (requestCode) {
		case CAPTURE_PHOTO:
			if (resultCode == RESULT_OK) {
				Bitmap photo = (Bitmap) resultIntent.getExtras().get("data");
				// Scales down only when wider than Agent.CAPTURE_SIZE, keeping the aspect ratio
				// with integer height. For a width limit of 800, a 1600x1200 photo becomes
				// 800x600.
				if (photo.getWidth() > Agent.CAPTURE_SIZE)
					Agent.slip = Bitmap.createScaledBitmap(photo, Agent.CAPTURE_SIZE,
							photo.getHeight() * Agent.CAPTURE_SIZE / photo.getWidth(), false);
				else
					Agent.slip = photo;
				iv_slip.setImageBitmap(Agent.slip);
			}
			break;

		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri imageUri = resultIntent.getData();
				InputStream imageStream;
				try {
					imageStream = getContentResolver().openInputStream(imageUri);
					Bitmap photo = BitmapFactory.decodeStream(imageStream);
					// The stream is closed before scaling, and any failure on close is ignored.
					try { imageStream.close(); } catch (Exception e) {}
					if (photo.getWidth() > Agent.CAPTURE_SIZE)
						Agent.slip = Bitmap
								.createScaledBitmap(photo, Agent.CAPTURE_SIZE,
										photo.getHeight() * Agent.CAPTURE_SIZE
												/ photo.getWidth(), false);
					else
						Agent.slip = photo;

					// The preview update is posted through the handler rather than set directly.
					handler.post(new Runnable() {

						@Override
						public void run() {
							iv_slip.setImageBitmap(Agent.slip);
						}
					});
				} catch (FileNotFoundException e) {
					showMessage("ไม่พบรูปภาพ กรุณาลองใหม่อีกครั้ง");
				}
			}
			break;

		case SEND_SLIP:
			// Finishes with RESULT_OK whatever code the chooser returns.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

}
