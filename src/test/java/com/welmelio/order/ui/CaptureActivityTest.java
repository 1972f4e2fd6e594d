/*
 * Feeds synthetic preview frames to CaptureActivity through Robolectric's shadow camera. A blank
 * grey frame must leave the activity running, and a frame carrying a drawn QR code must finish it
 * with the code's text as the result.
 */
package com.welmelio.order.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelio.order.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void returnsTheTextOfAQrCodeInAPreviewFrame() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Called directly so that the activity opens its camera, which the test then reads from
		// the private field.
		a.surfaceCreated(((SurfaceView) a.findViewById(R.id.capture_preview)).getHolder());
		Camera opened = ReflectionHelpers.getField(a, "camera");
		ShadowCamera camera = shadowOf(opened);

		Camera.Size size = opened.getParameters().getPreviewSize();
		// Sized as a YUV 4:2:0 frame, with a full luma plane plus half as many chroma bytes; for
		// example, 640×480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		camera.invokePreviewCallback(frame);
		assertEquals(false, a.isFinishing());

		String text = "{\"ret\":0,\"id\":7,\"token\":\"t\"}";
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luma bytes are rewritten: a square of side height at the left holds the
				// code, with set modules black, and the rest of each row is white.
				frame[y * size.width + x] = x < size.height && qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		camera.invokePreviewCallback(frame);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(text, shadowOf(a).getResultIntent().getStringExtra("data"));
	}
}
