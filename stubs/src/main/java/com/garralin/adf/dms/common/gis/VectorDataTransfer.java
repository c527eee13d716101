// Stand-in for the platform's VectorDataTransfer: copies rows between tables (to be written).
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class VectorDataTransfer {
    private boolean clip;
    private Consumer<Long> countCallback;
    private BiConsumer<Long, Long> progressCallback;
    private Consumer<String> errorCallback;
    private Supplier<Boolean> cancelCallback;
    private Map<String, String> fieldMap;
    private BiConsumer<IRow, IRow> propertyValueSettingCallback;

    public void setClip(boolean clip) {
        this.clip = clip;
    }

    public void setCountCallback(Consumer<Long> countCallback) {
        this.countCallback = countCallback;
    }

    public void setProgressCallback(BiConsumer<Long, Long> progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setErrorCallback(Consumer<String> errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setCancelCallback(Supplier<Boolean> cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public void setPropertyValueSettingCallback(BiConsumer<IRow, IRow> propertyValueSettingCallback) {
        this.propertyValueSettingCallback = propertyValueSettingCallback;
    }

    public void copyFeature(IFeatureClass source, IFeatureClass target, IQueryFilter filter) {
        throw new UnsupportedOperationException();
    }

    public void copyTable(ITable source, ITable target, IQueryFilter filter) {
        throw new UnsupportedOperationException();
    }
}
