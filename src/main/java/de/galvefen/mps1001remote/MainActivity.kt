package de.galvefen.mps1001remote

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Mps1001RemoteGlobals.debugLevel>=1) Log.d(Mps1001RemoteGlobals.TAG,
            "MainActivity.onCreate() called.")
        // Both globals are set before loadData() and setContent, so they are filled in before
        // either runs. onCreate runs again on recreation, such as rotation. ViewModelProvider then
        // returns the same view model, so loadData() is called on it again.
        enableEdgeToEdge()

        // Keep the screen on while the app is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Get my serial number.
        Mps1001RemoteGlobals.serialNumber =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Get my data directory.
        Mps1001RemoteGlobals.myDataDir=applicationContext.dataDir
        if (Mps1001RemoteGlobals.debugLevel>=1) Log.d(Mps1001RemoteGlobals.TAG,
            "MainActivity.onCreate(): dataDir = ${Mps1001RemoteGlobals.myDataDir?.path}")

        // Load saved data.
        val viewModel = ViewModelProvider(this).get(Mps1001RemoteViewModel::class.java)
        viewModel.loadData()

        // Create the UI.
        setContent { Mps1001RemoteUI() }
    }

}
