/*
 * Base for map tasks. performTaskWork makes sure the map provider is initialized, blocking the
 * worker thread until the provider's callback fires, and then runs the subclass's
 * performMapOperation on that same thread.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

import java.util.concurrent.CountDownLatch;

public abstract class AbstractMapTask extends AbstractGuideTask {

    protected AbstractMapTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public AbstractGuideTask performTaskWork() {
        TwLog.d(getClass(), "Starting AbstractMapTask, currentThread: " + Thread.currentThread());
        final MapProvider mapProvider = MapProviderFactory.getMapProvider(mContext);
        if (!mapProvider.isInitialized()) {
            //Initialize the provider
            final CountDownLatch latch = new CountDownLatch(1);

            mapProvider.initialize(new MapProvider.MapProviderInitializationListener() {
                @Override
                public void onMapProviderInitialized() {
                    latch.countDown();
                }
            });
            TwLog.d(getClass(), "initialize mapProvider called, currentThread: " + Thread.currentThread());

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt is only logged; the map operation still runs even though the
                // provider may not be initialized.
                TwLog.e(getClass(), "Could not await map provider initialization.");
            }
        }

        //Reached once the provider is initialized or the wait was interrupted
        TwLog.d(getClass(), "initialize success proceed with download, currentThread: " + Thread.currentThread());

        performMapOperation();
        return this;
    }

    /**
     * Performs the specific Map Operation
     */
    abstract void performMapOperation();
}
