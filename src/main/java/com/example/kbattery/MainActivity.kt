/*
 * Hosts the app. The activity tracks whether Shizuku is running and whether this app holds its
 * permission, using three listeners, and keeps both answers in Compose states. setContent wraps
 * either onboarding or the main navigation in KbatteryTheme. The theme derives its ColorScheme
 * from a background image when one is set, otherwise from the chosen theme type, and draws that
 * image under all content. MainNavigation routes between the tabbed main screen and full screens
 * for the changelog, module creation and the enhancement library, and it owns the tab index and
 * update-dialog state. Listeners are added in onCreate and removed in onDestroy in reverse order.
 */
package com.example.kbattery

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ColorExtractor
import com.example.kbattery.data.IOSThemeColors
import com.example.kbattery.data.MaterialColorScheme
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.data.OnboardingPreferences
import com.example.kbattery.data.TechThemeColors
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeType
import com.example.kbattery.data.VitalityThemeColors
import com.example.kbattery.ui.module.CreateModuleScreen
import com.example.kbattery.ui.onboarding.OnboardingScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {
    /**
     * These are Compose states held on the activity. setContent reads their .value, so a write
     * from any listener recomposes the UI.
     */
    private val shizukuActivated = mutableStateOf(false)
    private val shizukuPermission = mutableStateOf(false)
    /**
     * The listeners are kept in fields so the very same instances can be removed in onDestroy. A
     * new lambda there would not match the registered one.
     */
    private val onBinderReceived = Shizuku.OnBinderReceivedListener { refreshShizukuState() }
    private val onBinderDead = Shizuku.OnBinderDeadListener { refreshShizukuState() }
    /**
     * Only the permission flag changes here, and the request code is ignored. shizukuActivated
     * keeps whatever the last refresh set it to.
     */
    private val onPermissionResult = Shizuku.OnRequestPermissionResultListener { _, grantResult ->
        shizukuPermission.value = grantResult == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission result listener is registered before the sticky binder listener. That
        // listener may fire at once and request permission, so the listener for the answer must
        // already be in place.
        Shizuku.addRequestPermissionResultListener(onPermissionResult)
        Shizuku.addBinderDeadListener(onBinderDead)
        // sticky: called at once when Shizuku's binder is already here
        Shizuku.addBinderReceivedListenerSticky(onBinderReceived)
        setContent {
            // When shouldShowOnboarding turns false, the branch below switches to MainNavigation
            // on the next recomposition.
            val onboarding = remember { OnboardingPreferences.getInstance(this) }
            KbatteryTheme {
                if (onboarding.shouldShowOnboarding.value) OnboardingScreen(onOnboardingComplete = {})
                else MainNavigation(shizukuActivated.value, shizukuPermission.value)
            }
        }
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(onBinderReceived)
        Shizuku.removeBinderDeadListener(onBinderDead)
        Shizuku.removeRequestPermissionResultListener(onPermissionResult)
        super.onDestroy()
    }

    /** Reads Shizuku's state, and asks for its permission when it runs without it. */
    private fun refreshShizukuState() {
        // pingBinder reports whether a live binder is held, so a missing or dead Shizuku shows as
        // not activated.
        shizukuActivated.value = Shizuku.pingBinder()
        // The && short-circuits, so checkSelfPermission is only called when the binder answered.
        // With no binder, the permission flag reads false.
        shizukuPermission.value = shizukuActivated.value && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        // Permission is requested only when Shizuku is running without it, and the answer arrives
        // through onPermissionResult. This runs on every binder receipt, so the request is made
        // again after each reconnect until it is granted.
        if (shizukuActivated.value && !shizukuPermission.value) Shizuku.requestPermission(SHIZUKU_PERMISSION_REQUEST)
    }

    private companion object {
        /**
         * The request code passed to requestPermission. The result listener does not check it.
         */
        const val SHIZUKU_PERMISSION_REQUEST = 1
    }
}

/**
 * Starts from the stock dark or light scheme and overwrites the 24 listed roles. Roles not named
 * here, such as scrim or inverseSurface, keep the stock value for that mode.
 */
private fun MaterialColorScheme.toColorScheme(dark: Boolean): ColorScheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = primary, onPrimary = onPrimary, primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
    secondary = secondary, onSecondary = onSecondary, secondaryContainer = secondaryContainer, onSecondaryContainer = onSecondaryContainer,
    tertiary = tertiary, onTertiary = onTertiary, tertiaryContainer = tertiaryContainer, onTertiaryContainer = onTertiaryContainer,
    background = background, onBackground = onBackground, surface = surface, onSurface = onSurface,
    surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant, outline = outline, outlineVariant = outlineVariant,
    error = error, onError = onError, errorContainer = errorContainer, onErrorContainer = onErrorContainer
)

/**
 * The chosen theme's colours; with a background image, the colours taken from it and the image
 * behind the content. Both follow the settings' states, so a change shows at once.
 */
@Composable
private fun KbatteryTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val themeSettings = remember { ThemeSettings.getInstance(context) }
    val backgroundSettings = remember { BackgroundSettings.getInstance(context) }
    // This is used only by the fixed themes below. The background-image branch uses
    // backgroundData.isDarkTheme instead.
    val dark = themeSettings.isDarkTheme(isSystemInDarkTheme())
    val backgroundData = backgroundSettings.currentSettings.value
    // Keyed on backgroundData, so the bitmap is loaded again only when the background settings
    // change, not on every recomposition.
    val backgroundImage = remember(backgroundData) { if (backgroundSettings.hasBackground()) backgroundSettings.getBackgroundBitmap() else null }
    // An image takes priority over the theme type. When one is set, the scheme comes from colours
    // extracted from it, whatever theme is chosen.
    val colorScheme = when {
        backgroundImage != null -> ColorExtractor.generateMaterialColors(backgroundImage).toColorScheme(backgroundData.isDarkTheme)
        else -> when (themeSettings.currentTheme.value.themeType) {
            // Each fixed theme copies its object's 24 colours into MaterialColorScheme by
            // position, so the argument order must match that constructor. The same colours are
            // used for both modes, so dark and light differ only in the roles toColorScheme leaves
            // to the stock scheme.
            ThemeType.TECH -> with(TechThemeColors) {
                MaterialColorScheme(primary, onPrimary, primaryContainer, onPrimaryContainer, secondary, onSecondary, secondaryContainer,
                    onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface,
                    onSurface, surfaceVariant, onSurfaceVariant, outline, outlineVariant, error, onError, errorContainer, onErrorContainer)
            }.toColorScheme(dark)
            ThemeType.VITALITY -> with(VitalityThemeColors) {
                MaterialColorScheme(primary, onPrimary, primaryContainer, onPrimaryContainer, secondary, onSecondary, secondaryContainer,
                    onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface,
                    onSurface, surfaceVariant, onSurfaceVariant, outline, outlineVariant, error, onError, errorContainer, onErrorContainer)
            }.toColorScheme(dark)
            ThemeType.IOS -> with(IOSThemeColors) {
                MaterialColorScheme(primary, onPrimary, primaryContainer, onPrimaryContainer, secondary, onSecondary, secondaryContainer,
                    onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface,
                    onSurface, surfaceVariant, onSurfaceVariant, outline, outlineVariant, error, onError, errorContainer, onErrorContainer)
            }.toColorScheme(dark)
            else -> if (dark) darkColorScheme() else lightColorScheme()
        }
    }
    MaterialTheme(colorScheme = colorScheme) {
        // The Box paints the scheme background first, then the image, then the content on a
        // transparent Surface, so the image shows through the content. The Surface still sets
        // onBackground as the default content colour.
        Box(modifier = Modifier.fillMaxSize().background(colorScheme.background)) {
            backgroundImage?.let {
                // Crop fills the whole screen while keeping the image's aspect ratio, and cuts off
                // whatever overflows.
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Surface(color = Color.Transparent, contentColor = colorScheme.onBackground, content = content)
        }
    }
}

/**
 * The list order sets the tab indices 0, 1 and 2 that selectedTabIndex, the page content and the
 * indicator all use.
 */
private val tabs = listOf(Icons.Default.Home to "首页", Icons.Default.Apps to "功能", Icons.Default.Info to "关于")

@Composable
private fun MainNavigation(shizukuActivated: Boolean, shizukuPermission: Boolean) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This state is remembered in MainNavigation, above the NavHost, so the selected tab survives
    // a visit to a sub-screen and the return.
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val updateMessage = remember { mutableStateOf("") }
    NavHost(navController = navController, startDestination = Routes.MAIN) {
        composable(Routes.MAIN) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Keyed on the tab index, so a switch animates from the old page to the new one.
                // Each page is chosen by the page argument, not by reading the state, while the
                // transition runs.
                AnimatedContent(targetState = selectedTabIndex.intValue, label = "tabs") { page ->
                    MainContentTabContent(
                        page, selectedTabIndex, showUpdateDialog, updateMessage, { showUpdateDialog.value = false },
                        shizukuActivated, shizukuPermission, navController, context
                    )
                }
                // Box stacks its children in order, so this layer sits above the pages and below
                // the TabBar.
                MainContentBoxContent(shizukuActivated, shizukuPermission, navController, context).run { Content() }
                TabBar(selectedTabIndex.intValue) { selectedTabIndex.intValue = it }
            }
        }
        composable(Routes.CHANGELOG) { ChangelogScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.CREATE_MODULE) {
            CreateModuleScreen(
                onBack = { navController.popBackStack() },
                onCreateModule = { name, author, description, tags, enableScript, disableScript ->
                    val module = ModuleItem(
                        id = "module_${System.currentTimeMillis()}", name = name, description = description, author = author,
                        tags = tags, enableCommand = enableScript, disableCommand = disableScript
                    )
                    scope.launch(Dispatchers.Main) {
                        try {
                            ModulePreferences.getInstance(context).addModule(module)
                            // The screen is popped only after addModule returns. If it throws, the
                            // screen stays open with the entered fields and a toast shows the
                            // exception's message.
                            navController.popBackStack()
                        } catch (e: Exception) {
                            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        }
        composable(Routes.ENHANCEMENT_LIBRARY) { EnhancementLibraryScreen(onBack = { navController.popBackStack() }) }
    }
}

/** The bottom tab bar: a sliding indicator under three tabs; a tap selects a tab. */
@Composable
private fun BoxScope.TabBar(selected: Int, onSelect: (Int) -> Unit) {
    // The float index is animated, so the indicator slides through fractional positions. Going
    // from tab 0 to tab 2, for example, it passes 1.0 halfway through.
    val animatedIndex = animateFloatAsState(selected.toFloat(), label = "indicator")
    Box(
        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp).fillMaxWidth().height(64.dp)
            .clip(RoundedCornerShape(32.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f))
    ) {
        // A custom Layout places the single indicator box through TabIndicatorMeasurePolicy. The
        // State object is passed rather than its value, so remember keeps one policy while the
        // index animates.
        Layout(
            content = { Box(Modifier.clip(RoundedCornerShape(28.dp)).background(MaterialTheme.colorScheme.primaryContainer)) },
            modifier = Modifier.fillMaxSize().padding(vertical = 4.dp),
            measurePolicy = remember(animatedIndex) { TabIndicatorMeasurePolicy(tabs.size, animatedIndex) }
        )
        // The Row is drawn after the indicator, so the icons and labels sit on top of it. Each tab
        // gets equal weight, giving tabs.size equal slices for the policy's tab count.
        Row(modifier = Modifier.fillMaxSize()) {
            tabs.forEachIndexed { index, (icon, label) ->
                Column(
                    modifier = Modifier.weight(1f).fillMaxSize().clickable { onSelect(index) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(icon, contentDescription = null)
                    Text(label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
