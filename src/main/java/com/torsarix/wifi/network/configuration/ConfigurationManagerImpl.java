package com.torsarix.wifi.network.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsarix.cm.lib.core.managers.HttpResult;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.connectivity.ConnectivityUtils;
import com.torsarix.wifi.util.DLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationManagerImpl implements ConfigurationManager {

    private static final String FILE_NAME = ConfigurationManagerImpl.class.getName();
    private static final String KEY_NETWORKS_CONFIGURATION = "NetworksConfiguration";
    private static final String LOG_CLASS = ConfigurationManagerImpl.class.getSimpleName();

    private Context context;

    public ConfigurationManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Downloads network configuration from remote server and saves it locally if version of remote configuration
     * is newer. Note:<br>
     * - {@link com.torsarix.wifi.FonApp#NETWORKS_CONFIGURATION_FILE_URL} is used for connecting to remote<br>
     * - {@link com.torsarix.wifi.R.raw#android_networks_info} is used if there is no previously saved configuration<br>
     * This is an asynchronous method. See {@link #getLocalNetworksConfiguration() getLocalNetworksConfiguration} for
     * configuration after applying this method.
     */
    @Override
    public void downloadAndApplyAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetworksConfiguration localNetworksConfiguration = getLocalNetworksConfiguration();
                DLog.d(LOG_CLASS, "Networks configuration from local: " + localNetworksConfiguration);
                // apply static configuration locally if there is no previously saved configuration
                final NetworksConfiguration finalLocalNetworksConfiguration =
                        (localNetworksConfiguration == null)
                                ? getStaticLocalNetworksConfiguration()
                                : localNetworksConfiguration;
                if (localNetworksConfiguration == null) {
                    DLog.d(LOG_CLASS, "Networks configuration from local static: " + finalLocalNetworksConfiguration);
                    setLocalNetworksConfiguration(finalLocalNetworksConfiguration);
                    addSavedNetworks(finalLocalNetworksConfiguration);
                }
                // apply remote configuration (if newer)
                requestConfigurationNetworks(new CallbackNetworks() {
                    @Override
                    public void onResult(NetworksConfiguration remoteNetworksConfiguration) {
                        if (remoteNetworksConfiguration != null &&
                                (finalLocalNetworksConfiguration == null ||
                                        remoteNetworksConfiguration.getVersion() > finalLocalNetworksConfiguration.getVersion())) {
                            setLocalNetworksConfiguration(remoteNetworksConfiguration);
                            addSavedNetworks(remoteNetworksConfiguration);
                        }
                    }
                });
            }
        }).start();
    }


    private void addSavedNetworks(NetworksConfiguration configuration) {
        if (configuration != null && configuration.getWifi_networks() != null) {
            List<String> items = new ArrayList<>();
            for (NetworksConfiguration.WifiNetworksEntity networksEntity : configuration.getWifi_networks())
                items.add(networksEntity.getSsid());
            ConnectivityUtils.addSavedNetwork(context.getApplicationContext(), items);
        }
    }

    interface CallbackNetworks {
        void onResult(NetworksConfiguration configuration);
    }

    /**
     * Method for retrieving configuration from remote server.
     *
     * @param callback Callback that is executed after operation
     */
    public void requestConfigurationNetworks(final CallbackNetworks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResult result = HttpUtils.getUrl(FonApp.NETWORKS_CONFIGURATION_FILE_URL);
                    NetworksConfiguration configuration = new Gson().fromJson(result.getContent(),
                            NetworksConfiguration.class);
                    DLog.d(LOG_CLASS, "Networks configuration from remote: " + configuration);
                    callback.onResult(configuration);
                } catch (IOException | JsonSyntaxException | NullPointerException e) {
                    DLog.d(LOG_CLASS, "Request networks configuration exception: ", e);
                    callback.onResult(null);
                }
            }
        }).start();
    }

    /**
     * Fetches saved configuration from raw resources.
     *
     * @return configuration or null if retrieving fails
     */
    private NetworksConfiguration getStaticLocalNetworksConfiguration() {
        try {
            String rawText = readRawTextFile(context, R.raw.android_networks_info);
            return new Gson().fromJson(rawText, NetworksConfiguration.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches configuration saved in shared preferences.
     *
     * @return configuration or null if retrieving fails
     */
    public NetworksConfiguration getLocalNetworksConfiguration() {
        try {
            String rawText = getSharedPreferences().getString(KEY_NETWORKS_CONFIGURATION, null);
            return new Gson().fromJson(rawText, NetworksConfiguration.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves/replaces configuration in local preferences.
     *
     * @param configuration configuration to be saved
     */
    public void setLocalNetworksConfiguration(NetworksConfiguration configuration) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_NETWORKS_CONFIGURATION, new Gson().toJson(configuration));
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads raw resource and converts it to text
     *
     * @param defaultContext default context
     * @param resourceId     id of raw resource
     * @return raw resource in text format
     */
    public static String readRawTextFile(Context defaultContext, int resourceId) {
        InputStream inputStream = defaultContext.getResources().openRawResource(resourceId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
        return text.toString();
    }
}
