/*
 * Runs the startup sequence. It downloads the config through the injected provider and stores it
 * in AppConfig and AppRepo. Then it times every dispatch line, keeps the fastest as the home URL
 * and starts MainActivity. Each failure stops on a message with a retry button, which points the
 * provider back at its first host. Before the first attempt, a system property can replace the
 * built-in config hosts.
 */
package com.ae.portal.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ae.network.urlprovider.ConfigUrlProvider
import com.ae.portal.AppConfig
import com.ae.portal.MainActivity
import com.ae.portal.R
import com.ae.portal.repo.AppRepo
import com.ae.portal.viewmodel.LandingViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import java.net.URL
import javax.inject.Inject

/**
 * The launcher: downloads the config, measures the dispatch lines and opens MainActivity on the
 * fastest one.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class LandingActivity : Hilt_LandingActivity() {

    @Inject
    lateinit var configUrlProvider: ConfigUrlProvider

    /**
     * Created lazily on first use in start(). ViewModelProvider hands back the same instance after
     * a configuration change, so an activity recreated after a rotation gets that instance back.
     */
    private val viewModel: LandingViewModel by lazy {
        ViewModelProvider(this).get(LandingViewModel::class.java)
    }

    private lateinit var messageText: TextView
    private lateinit var retryButton: Button
    private lateinit var configPath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        messageText = findViewById(R.id.landing_message)
        retryButton = findViewById(R.id.landing_retry)
        configPath = URL(configUrlProvider.baseUrl).path.removePrefix("/")
        retryButton.setOnClickListener {
            // from the first host again
            configUrlProvider.baseUrl = configUrlProvider.urlList.first() + configPath
            // Every retry runs the whole sequence again, including the config download.
            start()
        }

        // setting: the config hosts, comma separated, in place of the built-in ones
        System.getProperty(CONFIG_HOSTS_PROPERTY)?.takeIf { it.isNotBlank() }?.let { hosts ->
            configUrlProvider.urlList.clear()
            // Entries are split on commas and trimmed. Each host needs its trailing slash, because
            // configPath is appended to it directly.
            configUrlProvider.urlList.addAll(hosts.split(",").map { it.trim() })
            configUrlProvider.baseUrl = configUrlProvider.urlList.first() + configPath
        }
        start()
    }

    private fun start() {
        retryButton.visibility = View.GONE
        messageText.setText(R.string.landing_loading)
        // Runs in the activity's lifecycle scope, so leaving the screen cancels the download and
        // the line checks.
        lifecycleScope.launch {
            val config = viewModel.downloadConfig(configUrlProvider)
            if (config == null) {
                showFailure(R.string.landing_config_failed)
                return@launch
            }
            AppConfig.getInstance().setConfig(config)
            AppRepo.load(config)

            // The current milliseconds are appended to the check path, so each round requests a
            // URL that has not been requested before.
            val lines = viewModel.getAutoLinesInfo(AppRepo.dispatchDomainList,
                    AppRepo.getCheckUrlPath() + System.currentTimeMillis())
            // Lines with speed -1 failed and drop out, and the smallest time wins among the rest:
            // 120 ms beats 300 ms. On a tie, minByOrNull keeps the earlier line.
            val best = lines.filter { it.speed > -1 }.minByOrNull { it.speed }
            if (best == null) {
                showFailure(R.string.landing_lines_failed)
                return@launch
            }
            // Must be set before MainActivity starts, because the home URL is read from AppRepo.
            AppRepo.setDomainUrl(best.url)
            startActivity(Intent(this@LandingActivity, MainActivity::class.java))
            // Finishing removes the launcher, so back from MainActivity does not come back here.
            finish()
        }
    }

    private fun showFailure(message: Int) {
        messageText.setText(message)
        retryButton.visibility = View.VISIBLE
    }

    companion object {
        /** System property naming the config hosts, e.g. "http://127.0.0.1:8765/". */
        const val CONFIG_HOSTS_PROPERTY = "portal.config.hosts"
    }
}
