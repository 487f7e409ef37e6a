/*
 * Shows a back-camera preview and, while scanning is on, reads Code 128 barcodes with ML Kit and
 * passes confirmed 5–6 digit product codes to QuickScanTallyViewModel.onScanProduct with a beep
 * callback. A stored setting picks the scan button's mode: a toggle button, or a card that scans
 * only while held. Permission state gates everything: the AndroidView update calls bindCamera,
 * which only builds the CameraX preview and analysis use cases once permission is granted. Each
 * analyzed frame goes scanFrame → processImageProxy → onBarcodeRead. The remembered MutableState
 * holders are shared with the analyzer so it sees live scanning, candidate and executor state.
 */
package net.braletec.app.stocktake.ui.screens.quick

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.RectF
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import net.braletec.app.stocktake.ui.screens.settings.ScanControlMode
import net.braletec.app.stocktake.util.SoundManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads the view model's uiState for the top bar, tally card and history card. It keeps scanning,
 * permission and camera objects in remembered state for the lifetime of this composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanProductsScreen(
    tallyId: Long,
    onNavigateBack: () -> Unit,
    model: QuickScanTallyViewModel = viewModel(factory = QuickScanTallyViewModelFactory(tallyId))
) {
    // The State object itself is kept so it can be handed to ScanProductsCardContent, which then
    // reads the value on its own, while uiState is the delegated value used here.
    val uiStateState = model.uiState.collectAsState()
    val uiState by uiStateState
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The holder rather than the delegated Boolean is passed into bindCamera, so the analyzer
    // reads isScanningState.value on every frame and sees button changes at once.
    val isScanningState = remember { mutableStateOf(false) }
    var isScanning by isScanningState
    // Null until the LaunchedEffect below or the first bind creates an executor; the dispose
    // effect shuts it down and sets it back to null.
    val cameraExecutor = remember { mutableStateOf<ExecutorService?>(null) }
    // lastCandidate and consecutiveCount persist across frames and are changed only by
    // onBarcodeRead, which uses them to require two reads in a row.
    val lastCandidate = remember { mutableStateOf<String?>(null) }
    val consecutiveCount = remember { mutableStateOf(0) }
    // Starts from the current grant and is updated afterwards only by the permission launcher's
    // result.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Both are overwritten by each successful run of bindCameraUseCases.
    val imageAnalyzer = remember { mutableStateOf<ImageAnalysis?>(null) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val soundManager = remember { SoundManager.getInstance(context) }

    // Setting hasCameraPermission recomposes the screen; AndroidView's update reads it, so a grant
    // reruns bindCamera and the camera starts without leaving the screen.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            hasCameraPermission = isGranted
        }

    // Asks once, when the screen first composes, and only if permission is not already held.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Read scan control mode
    val scanControlMode by remember {
        // Without a stored "scan_control_mode" entry the mode defaults to TOGGLE. The value is
        // read once, when this remember first runs, so later changes to the setting apply only
        // when the screen is composed again.
        val settingsPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val scanControlModeStr = settingsPrefs.getString("scan_control_mode", ScanControlMode.TOGGLE.name)
            ?: ScanControlMode.TOGGLE.name
        // valueOf needs the exact enum constant name; a stored string that names no
        // ScanControlMode constant makes it throw.
        mutableStateOf(ScanControlMode.valueOf(scanControlModeStr))
    }

    LaunchedEffect(Unit) {
        // One background thread runs frame analysis off the main thread, unless a bind that ran
        // first has already made it.
        if (cameraExecutor.value == null) cameraExecutor.value = Executors.newSingleThreadExecutor()
    }

    // On leaving composition the executor is shut down and cleared, so a later bind creates a
    // fresh one instead of reusing a stopped executor.
    DisposableEffect(Unit) {
        onDispose {
            cameraExecutor.value?.shutdown()
            cameraExecutor.value = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan Products") },
                navigationIcon = { scanBackNavigationIcon(onNavigateBack) },
                actions = { scanTopBarActions(model, uiState) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(2.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            ) {
                // The factory creates the PreviewView once. Update runs after that and again
                // whenever state it reads changes, and each run calls bindCamera.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // FILL_CENTER scales the preview until it fills the box and crops
                            // whatever overflows.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { previewView ->
                        bindCamera(
                            context, hasCameraPermission, owner, cameraExecutor,
                            isScanningState, model, lastCandidate, consecutiveCount,
                            soundManager, imageAnalyzer, camera, previewView
                        )
                    }
                )

                // Yellow guide frame covering the centre 60% of the box in each direction, the
                // same fractions scanFrame uses for its region of interest.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .fillMaxHeight(0.6f)
                        .align(Alignment.Center)
                        .border(2.dp, Color.Yellow, RoundedCornerShape(6.dp))
                )

                // The dimming overlay appears only while scanning with permission.
                if (isScanning && hasCameraPermission) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center
                    ) { Text("Scanning...", color = Color.White, style = MaterialTheme.typography.headlineSmall) }
                }
                // Without permission the preview area shows a prompt, and its button asks for
                // permission again.
                if (!hasCameraPermission) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Camera permission is required to scan.")
                            Spacer(modifier = Modifier.height(8.dp))
                            Button(onClick = { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) }) {
                                Text("Grant Camera Permission")
                            }
                        }
                    }
                }
            }

            // Primary action row - prominent scan button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Primary scan button with dynamic content - respects scan control mode
                val isHoldMode = scanControlMode == ScanControlMode.HOLD
                val isToggleMode = scanControlMode == ScanControlMode.TOGGLE
                // Only the hold gesture sets pressed; toggle mode's labels depend on isScanning
                // alone.
                var pressed by remember { mutableStateOf(false) }

                // Render scan button content
                val buttonContent: @Composable () -> Unit = {
                    if (isToggleMode) {
                        // Toggle Mode: icon + text on separate lines
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                if (isScanning) Icons.Filled.Close else Icons.Filled.PlayArrow,
                                contentDescription = if (isScanning) "Stop Scanning" else "Start Scanning"
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(if (isScanning) "Stop" else "Start")
                                Text("Scanning")
                            }
                        }
                    } else {
                        // Hold Mode: Single line layout with text followed by icon
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.fillMaxWidth().padding(16.dp)
                        ) {
                            Text(
                                text = when {
                                    !hasCameraPermission -> "Camera Permission Required"
                                    // During a hold both pressed and isScanning are true, so
                                    // either one shows the release prompt.
                                    isScanning || pressed -> "Release to Stop"
                                    else -> "Hold to Scan"
                                },
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onPrimary,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Icon(
                                if (isScanning) Icons.Filled.Close else Icons.Filled.PlayArrow,
                                contentDescription = if (isScanning) "Stop Scanning" else "Hold to Scan",
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    }
                }

                // Use different composable for Hold mode to capture touch events
                if (isHoldMode) {
                    // A Card with pointerInput is used so the handler sees both press and release.
                    // Keying on hasCameraPermission restarts the gesture handler whenever the
                    // permission changes.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .pointerInput(hasCameraPermission) {
                                detectTapGestures(
                                    onPress = {
                                        if (!hasCameraPermission) {
                                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                        } else {
                                            // Scanning lasts exactly as long as the press.
                                            // tryAwaitRelease suspends until the finger lifts or
                                            // the gesture is cancelled, and both outcomes reach
                                            // the two lines that clear the flags.
                                            pressed = true
                                            isScanning = true
                                            tryAwaitRelease()
                                            pressed = false
                                            isScanning = false
                                        }
                                    }
                                )
                            },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        buttonContent()
                    }
                } else {
                    // Toggle mode uses regular button
                    Button(
                        onClick = {
                            if (!hasCameraPermission) {
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            } else {
                                // The analyzer picks up the flipped value on its next frame,
                                // because it reads isScanning.value each time.
                                isScanning = !isScanning
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        buttonContent()
                    }
                }

            }

            // Show tally card if there are items
            if (uiState.scanTallies.isNotEmpty()) {
                // The tally card is composed only while scanTallies has at least one entry.
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    scanTalliesContent(uiState, model, soundManager)
                }
            }

            // Show normal scans card - recent history
            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Content() is called with ScanProductsCardContent as the receiver, and it is
                // built from the State holder rather than a snapshot of the value.
                with(ScanProductsCardContent(uiStateState)) { Content() }
            }
        }
    }
}

@Composable
private fun scanBackNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun scanTopBarActions(model: QuickScanTallyViewModel, uiState: QuickScanTallyUiState) {
    // Undo is enabled from uiState.canUndo. The number shown is the count of entries in
    // scanTallies, not the sum of their counts.
    IconButton(onClick = { model.onUndo() }, enabled = uiState.canUndo, content = ComposableSingletonsScanProductsScreenKt.undoIcon)
    Text(
        text = "${uiState.scanTallies.size}",
        modifier = Modifier.padding(end = 16.dp)
    )
}

@Composable
private fun scanTalliesContent(
    uiState: QuickScanTallyUiState,
    model: QuickScanTallyViewModel,
    soundManager: SoundManager
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // One line per tally, in the form "plu: count", for example "12345: 3".
        uiState.scanTallies.forEach { tally ->
            Text("${tally.plu}: ${tally.count}")
        }
    }
}

/**
 * Configures a CameraX preview with the supplied [PreviewView] and attaches barcode analysis.
 */
private fun bindCamera(
    context: Context,
    hasCameraPermission: Boolean,
    owner: LifecycleOwner,
    cameraExecutor: MutableState<ExecutorService?>,
    isScanning: MutableState<Boolean>,
    model: QuickScanTallyViewModel,
    lastCandidate: MutableState<String?>,
    consecutiveCount: MutableState<Int>,
    soundManager: SoundManager,
    imageAnalyzer: MutableState<ImageAnalysis?>,
    camera: MutableState<Camera?>,
    previewView: PreviewView
) {
    // Returns without touching the camera until permission is granted; the update lambda calls
    // again once hasCameraPermission becomes true.
    if (!hasCameraPermission) return
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    // The listener runs on the main executor once the provider future completes, so the binding
    // happens on the main thread.
    cameraProviderFuture.addListener({
        bindCameraUseCases(
            cameraProviderFuture, owner, previewView,
            cameraExecutor, isScanning, model, lastCandidate, consecutiveCount,
            soundManager, imageAnalyzer, camera
        )
    }, ContextCompat.getMainExecutor(context))
}

/**
 * Rebinds the CameraX use cases used for preview and image analysis.
 */
private fun bindCameraUseCases(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    owner: LifecycleOwner,
    previewView: PreviewView,
    cameraExecutor: MutableState<ExecutorService?>,
    isScanning: MutableState<Boolean>,
    model: QuickScanTallyViewModel,
    lastCandidate: MutableState<String?>,
    consecutiveCount: MutableState<Int>,
    soundManager: SoundManager,
    imageAnalyzer: MutableState<ImageAnalysis?>,
    camera: MutableState<Camera?>
) {
    // get() is called only inside the completion listener, so it does not block; if the future
    // failed it throws instead of returning a provider.
    val cameraProvider = cameraProviderFuture.get()

    // Preview frames are drawn into the PreviewView passed in from the AndroidView update.
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }

    // Detection is limited to Code 128 here, and onBarcodeRead checks the format again before
    // accepting a code.
    val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_CODE_128)
        .build()
    val barcodeScanner = BarcodeScanning.getClient(options)
    // The detector closes itself when the screen's lifecycle is destroyed.
    owner.lifecycle.addObserver(barcodeScanner)

    // With KEEP_ONLY_LATEST, newer frames replace the one waiting while the analyzer is busy, and
    // no new frame arrives until the current ImageProxy is closed, which scanFrame and
    // processImageProxy always do.
    val newImageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also { analysis ->
            // A bind that runs before the effect makes the executor keeps the one it makes, so
            // the screen's dispose shuts it down.
            analysis.setAnalyzer(cameraExecutor.value ?: Executors.newSingleThreadExecutor().also { cameraExecutor.value = it }) { imageProxy ->
                scanFrame(
                    barcodeScanner, isScanning, model, lastCandidate,
                    consecutiveCount, soundManager, imageProxy
                )
            }
        }
    // The bind call below binds the value stored here.
    imageAnalyzer.value = newImageAnalysis

    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    try {
        // unbindAll removes every use case already bound to this provider, so each run leaves only
        // this preview and this analysis bound.
        cameraProvider.unbindAll()
        // Binding to the owner makes CameraX start and stop the camera with the screen's
        // lifecycle.
        camera.value = cameraProvider.bindToLifecycle(owner, cameraSelector, preview, imageAnalyzer.value)
    } catch (e: Exception) {
        // On failure the error is only logged; no use cases stay bound, and camera.value keeps
        // whatever it held before.
        Log.e("StockTake", "Use case binding failed", e)
    }
}

/**
 * Sends a camera frame to ML Kit while scanning and submits a 5-6 digit Code 128 product code
 * once it has been read on two consecutive detections.
 */
private fun scanFrame(
    barcodeScanner: BarcodeScanner,
    isScanning: MutableState<Boolean>,
    model: QuickScanTallyViewModel,
    lastCandidate: MutableState<String?>,
    consecutiveCount: MutableState<Int>,
    soundManager: SoundManager,
    imageProxy: ImageProxy
) {
    // A frame that arrives while not scanning is closed at once, so the camera can deliver the
    // next one.
    if (!isScanning.value) {
        imageProxy.close()
        return
    }

    // ROI matches the on-screen yellow rectangle: centered area occupying 60% width/height
    val roiWidthPct = 0.60f
    val roiHeightPct = 0.60f
    // Worked numbers: left = (1 − 0.6) / 2 = 0.2 and top = 0.2, giving the rectangle (0.2,
    // 0.2)–(0.8, 0.8).
    val left = (1f - roiWidthPct) / 2f
    val top = (1f - roiHeightPct) / 2f
    val roi = RectF(left, top, left + roiWidthPct, top + roiHeightPct)

    // The proxy is closed inside processImageProxy on every path, so nothing is closed here after
    // the call.
    processImageProxy(
        barcodeScanner,
        imageProxy,
        roi = roi
    ) { barcode ->
        onBarcodeRead(barcode.format, barcode.rawValue, model, lastCandidate, consecutiveCount, soundManager)
    }
}

/**
 * Applies the product-code rule to one decoded barcode (format and raw value) from the analyzer.
 */
internal fun onBarcodeRead(
    format: Int,
    code: String?,
    model: QuickScanTallyViewModel,
    lastCandidate: MutableState<String?>,
    consecutiveCount: MutableState<Int>,
    soundManager: SoundManager
) {
    // Accepts only Code 128 whose raw value is exactly 5 or 6 digits. "12345" and "123456" pass,
    // while "1234", "1234567" and "12a45" fail and go to the reset branch.
    if (format == Barcode.FORMAT_CODE_128 && code != null && code.matches("^\\d{5,6}$".toRegex())) {
        // A repeat of the same code raises the count; a different valid code becomes the new
        // candidate with a count of 1.
        if (lastCandidate.value == code) {
            consecutiveCount.value += 1
        } else {
            lastCandidate.value = code
            consecutiveCount.value = 1
        }
        // For reads of "12345" then "12345" the count goes 1 → 2 and the code is submitted. For
        // "12345", "54321", "12345" it never reaches 2. Frames with no barcode in the region never
        // call this function, so they do not break a run.
        if (consecutiveCount.value >= 2) {
            // Immediately clear state to avoid duplicate detections slipping in
            lastCandidate.value = null
            consecutiveCount.value = 0
            // The code is handed to the view model together with a callback that plays the beep
            // sound.
            model.onScanProduct(code, { soundManager.playBeepSound() })
        }
    } else {
        // Any read of another format or a non-matching value clears the candidate, so the two
        // reads have to be consecutive accepted reads.
        lastCandidate.value = null
        consecutiveCount.value = 0
    }
}

/**
 * Helper that feeds an image proxy into ML Kit and emits the first detected barcode.
 *
 * @param roi Optional normalized Region of Interest (0..1) of the image; barcodes whose center
 * lies outside it are ignored.
 */
private fun processImageProxy(
    barcodeScanner: BarcodeScanner,
    imageProxy: ImageProxy,
    roi: RectF? = null,
    onBarcodeDetected: (Barcode) -> Unit
) {
    // The let returns the non-null Task, so the elvis close at the end runs only when the proxy
    // has no image.
    imageProxy.image?.let { mediaImage ->
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // Task listeners added without an executor run on the main thread, so onBarcodeRead and
        // its state updates run there and not on the analysis thread.
        barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                val filtered = if (roi == null) barcodes else barcodes.filter { b ->
                    val box = b.boundingBox ?: return@filter false
                    // Normalize barcode center into [0,1] in image space. The box is in the upright
                    // (rotated) image, so at 90 or 270 degrees its width and height are swapped.
                    val upright = inputImage.rotationDegrees % 180 == 0
                    // Example: a 640×480 buffer at 90 degrees is not upright, so nx = cx / 480 and
                    // ny = cy / 640. A centre of (240, 320) gives (0.5, 0.5), which is inside; a
                    // centre of (50, 320) gives nx ≈ 0.10, which is outside. A barcode with no
                    // bounding box is dropped.
                    val nx = (box.centerX().toFloat() / (if (upright) inputImage.width else inputImage.height)).coerceIn(0f, 1f)
                    val ny = (box.centerY().toFloat() / (if (upright) inputImage.height else inputImage.width)).coerceIn(0f, 1f)
                    roi.contains(nx, ny)
                }
                // Only the first barcode left after filtering is reported, and any others in the
                // same frame are ignored. When none remain, nothing is called.
                filtered.firstOrNull()?.let(onBarcodeDetected)
            }
            .addOnFailureListener { e ->
                Log.e("StockTake", "Barcode scanning failed", e)
            }
            .addOnCompleteListener {
                // The complete listener runs after either success or failure, so the proxy is
                // closed once the detection finishes either way.
                imageProxy.close()
            }
    } ?: imageProxy.close()
}
