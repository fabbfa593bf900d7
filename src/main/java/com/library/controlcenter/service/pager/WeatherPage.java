/*
 * Weather page. On show it builds a fresh item adapter, starts and binds the weather service, and
 * forwards the service's current weather to the adapter's weather item; on hide it detaches the
 * adapter, removes its listener and unbinds. Group weather and forecast callbacks are ignored. The
 * bound flag and the service reference are tracked separately, because binding can succeed before
 * the connection arrives and the connection can drop while still bound.
 */
package com.library.controlcenter.service.pager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ContentLifecycle;
import com.library.controlcenter.service.NotificationView;
import com.library.controlcenter.service.adapter.ItemAdapter;
import com.library.controlcenter.service.adapter.WeatherItem;
import com.library.controlcenter.weather.WeatherService;
import com.library.controlcenter.weather.forecast.CurrentWeather;
import com.library.controlcenter.weather.forecast.CurrentWeatherList;
import com.library.controlcenter.weather.forecast.RawResponse;
import com.debug.log.Logger;

public class WeatherPage extends FrameLayout implements ServiceConnection, ContentLifecycle, WeatherService.WeatherListener {

    private final NotificationView notificationView;
    private ControlPagerAdapter pager;
    private RecyclerView weatherRecycler;
    private WeatherService weatherService;
    private boolean weatherBound;
    private WeatherItem weatherListener;
    private ItemAdapter weatherAdapter;

    public WeatherPage(ControlPagerAdapter pager, NotificationView notificationView) {
        super(notificationView.getContext());
        this.pager = pager;
        this.notificationView = notificationView;
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.v_viewpager_left, this);
        setupRecycler();
    }

    private void setupRecycler() {
        weatherRecycler = findViewById(R.id.lefPageRecycler);
        weatherRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        weatherRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                notificationView.clockPanel.onContentScrolled(0);
            }
        });
    }

    @Override public void onShow() {
        // A new adapter is made on every show, so weatherListener and refresh target the adapter
        // from the latest show.
        weatherAdapter = new ItemAdapter(notificationView, getContext());
        weatherRecycler.setAdapter(weatherAdapter);
        bindWeatherService();
        // Assigned after binding starts; this is in time because onServiceConnected is delivered
        // later on the main thread, not inside bindService.
        weatherListener = weatherAdapter.getWeatherItem();
    }

    @Override public void onHide() {
        weatherRecycler.setAdapter(null);
        unbindWeatherService();
    }

    private void bindWeatherService() {
        final Intent intent = new Intent(getContext(), WeatherService.class);
        // Starting the service as well as binding it keeps the service running after
        // unbindService.
        getContext().startService(intent);
        if (getContext().bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            weatherBound = true;
        } else {
            weatherBound = false;
            Logger.log("onDeviceScreenOn: failed to bind to weather service");
        }
    }

    private void unbindWeatherService() {
        // The listener is removed only if a connection arrived, while unbinding runs whenever
        // bindService succeeded, even if the service has since disconnected.
        if (weatherService != null) {
            weatherService.removeListener(this);
            weatherService = null;
        }
        if (weatherBound) {
            getContext().unbindService(this);
            weatherBound = false;
        }
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.log("on service connected");
        // Requires the binder to be a WeatherBinder. The result of refreshAll is pushed at once,
        // so the page shows weather without waiting for the next update.
        weatherService = ((WeatherService.WeatherBinder) service).getService();
        weatherService.addListener(this);
        weatherListener.onCurrentWeather(weatherService.refreshAll());
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        // weatherBound stays true, so a later hide still unbinds.
        weatherService = null;
    }

    @Override public void onCurrentWeather(CurrentWeather currentWeather) {
        Logger.log("onCurrentWeatherUpdated");
        weatherListener.onCurrentWeather(currentWeather);
    }

    @Override public void onGroupWeather(CurrentWeatherList group) {
        
    }

    @Override public void onForecast(RawResponse forecast) {
        
    }

    /**
     * Needs onShow to have run at least once, since weatherAdapter is created there.
     */
    public void refresh() {
        weatherAdapter.logPremiumWarning();
    }
}
