// Stand-in for the platform's GeoPackage geometry codec: GeoPackage binary header + WKB, with JTS.
package com.garralin.adf.gis.geodb.gpkg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.sqlite.Function;

final class GpkgGeometry {
    private static final int[] ENVELOPE_SIZES = {0, 32, 48, 48, 64};

    private GpkgGeometry() {
    }

    static byte[] encode(Geometry geometry, int srsId) {
        byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        boolean empty = geometry.isEmpty();
        ByteBuffer buffer = ByteBuffer.allocate(8 + (empty ? 0 : 32) + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
        // flags: little endian, xy envelope (or the empty bit)
        buffer.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) (empty ? 0x11 : 0x03)).putInt(srsId);
        if (!empty) {
            Envelope env = geometry.getEnvelopeInternal();
            buffer.putDouble(env.getMinX()).putDouble(env.getMaxX()).putDouble(env.getMinY()).putDouble(env.getMaxY());
        }
        return buffer.put(wkb).array();
    }

    /** Null for null or unreadable blobs. */
    static Geometry decode(byte[] blob) {
        if (blob == null || blob.length < 8 || blob[0] != 'G' || blob[1] != 'P') {
            return null;
        }
        int offset = 8 + ENVELOPE_SIZES[Math.min((blob[3] >> 1) & 7, 4)];
        try {
            return new WKBReader().read(Arrays.copyOfRange(blob, offset, blob.length));
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /** The SQL functions that GDAL's rtree triggers call, so that layers written by GDAL take inserts. */
    static void registerFunctions(Connection conn) throws SQLException {
        for (String name : new String[]{"ST_MinX", "ST_MaxX", "ST_MinY", "ST_MaxY", "ST_IsEmpty"}) {
            Function.create(conn, name, new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    Geometry geometry = decode(value_blob(0));
                    boolean empty = geometry == null || geometry.isEmpty();
                    if (name.equals("ST_IsEmpty")) {
                        result(empty ? 1 : 0);
                    } else if (empty) {
                        result();
                    } else {
                        Envelope env = geometry.getEnvelopeInternal();
                        result(name.equals("ST_MinX") ? env.getMinX() : name.equals("ST_MaxX") ? env.getMaxX()
                                : name.equals("ST_MinY") ? env.getMinY() : env.getMaxY());
                    }
                }
            });
        }
    }
}
