// Stand-in for the platform's VectorDataTransfer: copies rows between tables of the GeoPackage stand-in.
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.gpkg.GpkgTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;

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
        Geometry clipGeometry = clip && filter instanceof SpatialQueryFilter && ((SpatialQueryFilter) filter).getGeometry() != null
                ? ((SpatialQueryFilter) filter).getGeometry().getJts() : null;
        copy(source, target, filter, clipGeometry, source.getSpatialReferenceSystem(), target.getSpatialReferenceSystem());
    }

    public void copyTable(ITable source, ITable target, IQueryFilter filter) {
        copy(source, target, filter, null, null, null);
    }

    private void copy(ITable source, ITable target, IQueryFilter filter, Geometry clipGeometry,
                      ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        GpkgTable targetTable = (GpkgTable) target;
        long count = source.count(filter);
        if (countCallback != null) {
            countCallback.accept(count);
        }
        long success = 0;
        long fail = 0;
        ICursor cursor = source.searchRow(filter);
        try {
            for (IRow srcRow = cursor.nextRow(); srcRow != null; srcRow = cursor.nextRow()) {
                if (cancelCallback != null && Boolean.TRUE.equals(cancelCallback.get())) {
                    break;
                }
                try {
                    IRow tarRow = targetTable.createRow();
                    for (int i = 0; i < srcRow.getFields().getFieldCount(); i++) {
                        IField field = srcRow.getFields().getField(i);
                        Object value = srcRow.getValue(i);
                        String name;
                        if (field.getFieldType() == FieldType.OID) {
                            continue;
                        } else if (field.getFieldType() == FieldType.Shape && targetTable.getShapeFieldName() != null) {
                            name = targetTable.getShapeFieldName();
                            value = shape((IGeometry) value, clipGeometry, from, to);
                        } else {
                            name = fieldMap == null ? field.getName() : fieldMap.get(field.getName());
                        }
                        int index = name == null ? -1 : tarRow.getFields().findFieldIndex(name);
                        if (index >= 0) {
                            tarRow.setValue(index, value);
                        }
                    }
                    if (propertyValueSettingCallback != null) {
                        propertyValueSettingCallback.accept(srcRow, tarRow);
                    }
                    targetTable.insert(tarRow);
                    success++;
                } catch (Exception e) {
                    fail++;
                    if (errorCallback != null) {
                        errorCallback.accept(String.format("第%d条记录提取失败：%s", success + fail, e.getMessage()));
                    }
                }
                if (progressCallback != null && (success + fail) % 500 == 0) {
                    progressCallback.accept(success, fail);
                }
            }
        } finally {
            cursor.release();
            targetTable.commit();
        }
        if (progressCallback != null) {
            progressCallback.accept(success, fail);
        }
    }

    /** Clipped at the filter geometry (keeping the parts of the feature's dimension), then projected. */
    private static IGeometry shape(IGeometry geometry, Geometry clipGeometry, ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        if (geometry == null) {
            return null;
        }
        if (clipGeometry != null) {
            Geometry result = clipGeometry.intersection(geometry.getJts());
            if (result.getClass() == GeometryCollection.class) {
                List<Geometry> parts = new ArrayList<>();
                for (int i = 0; i < result.getNumGeometries(); i++) {
                    if (result.getGeometryN(i).getDimension() == geometry.getJts().getDimension()) {
                        parts.add(result.getGeometryN(i));
                    }
                }
                result = result.getFactory().buildGeometry(parts);
            }
            geometry = GeometryFunc.fromJts(result);
        }
        if (from != null && to != null && !SpatialReferenceSystemFunc.equals(from, to)) {
            geometry = geometry.projectToCopy(from, to);
            if (geometry == null) {
                throw new IllegalStateException("几何投影失败");
            }
        }
        return geometry;
    }
}
