/*
 * Shows a back-camera preview and scans frames until one barcode yields a non-empty value, then
 * passes that text to ICashActivity.handleBarcode and closes. onCreate either starts the camera at
 * once or asks for camera permission and starts it from the permission callback. Frames are
 * analysed on one background thread, while ML Kit success callbacks and finish run on the main
 * thread. The volatile handled flag links the two threads so that one screen delivers only one
 * barcode.
 */
package com.dratazo.icash;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScannerActivity extends AppCompatActivity {

    private static final String TAG = "ScannerActivity";
    private static final int REQ_CAMERA = 201;

    private PreviewView previewView;
    /**
     * A single thread runs the analyzer, so frames are processed one after another. It is shut
     * down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private BarcodeScanner scanner;
    /**
     * Written on the main thread and read on the analysis thread. It is never reset, so this
     * activity delivers at most one barcode.
     */
    private volatile boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);           // layout has PreviewView
        previewView = findViewById(R.id.previewView);
        cameraExecutor = Executors.newSingleThreadExecutor();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQ_CAMERA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraExecutor != null) cameraExecutor.shutdown();
        if (scanner != null) scanner.close();
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor once the provider is ready, which is why binding
        // happens inside it.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindUseCases(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Camera provider error", e);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindUseCases(ProcessCameraProvider cameraProvider) {
        // Preview
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Analyzer
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // build ML Kit scanner: QR code, EAN-13, EAN-8, Code 128, Code 39, ITF
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                        Barcode.FORMAT_QR_CODE,
                        Barcode.FORMAT_EAN_13,
                        Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_CODE_128,
                        Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_ITF
                )
                .build();

        // Kept in a field so that onDestroy can close it. A screen that never reaches binding
        // leaves it null, which onDestroy checks for.
        scanner = BarcodeScanning.getClient(options);

        // With the keep-only-latest strategy, frames that arrive while one is still open are
        // dropped. The analyzer therefore gets a new frame only after processImage closes the
        // previous one.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            processImage(scanner, imageProxy);
        });

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        try {
            // Unbinding first lets a repeated call rebind without conflict. Binding to this
            // activity's lifecycle starts and stops the camera along with it.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
        } catch (Exception e) {
            Log.e(TAG, "Bind use cases failed", e);
            finish();
        }
    }

    private void processImage(BarcodeScanner scanner, ImageProxy imageProxy) {
        // Once a barcode is handled, later frames are closed at once, so the camera keeps
        // delivering but no new scans start.
        if (handled) {
            imageProxy.close();
            return;
        }
        try {
            // A proxy without a media image can't be converted, so it is released and skipped.
            if (imageProxy.getImage() == null) {
                imageProxy.close();
                return;
            }
            InputImage image = InputImage.fromMediaImage(
                    imageProxy.getImage(),
                    imageProxy.getImageInfo().getRotationDegrees());

            // The proxy is closed in the complete listener rather than here, because ML Kit still
            // reads the image after process returns. The close runs whether the scan succeeds or
            // fails.
            scanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // Checked again because this callback runs later on the main thread, after
                        // the check at the top of the method.
                        if (handled) return;
                        if (barcodes != null && !barcodes.isEmpty()) {
                            // Only the first barcode's raw value is used when a frame holds
                            // several. A null or empty value leaves handled false, so scanning
                            // continues.
                            String raw = barcodes.get(0).getRawValue();
                            if (raw != null && !raw.isEmpty()) {
                                handled = true; // prevent duplicate handling
                                // call JNI handler
                                try {
                                    // Any Throwable from the handler is logged rather than
                                    // rethrown, so finish still runs.
                                    ICashActivity.handleBarcode(raw);
                                } catch (Throwable t) {
                                    Log.e(TAG, "handleBarcode JNI failed", t);
                                }
                                finish(); // close scanner screen after result
                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.w(TAG, "ML Kit scan failed", e);
                    })
                    .addOnCompleteListener(task -> imageProxy.close());

        } catch (Exception e) {
            // An exception before the scan starts releases the proxy here, since no complete
            // listener was attached.
            Log.e(TAG, "processImage error", e);
            imageProxy.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
