/*
 * Removes the guide's offline map through the map provider and stores the provider's result as
 * success. The progress handler is passed along so the provider can report progress.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

public class DeleteMapTask extends AbstractMapTask {

    public DeleteMapTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.MAP_DELETE;
    }

    @Override
    void performMapOperation() {
        boolean result = MapProviderFactory.getMapProvider(mContext).removeOfflineMap(mGuide, getProgressHandler());
        setSuccess(result);
    }

}
