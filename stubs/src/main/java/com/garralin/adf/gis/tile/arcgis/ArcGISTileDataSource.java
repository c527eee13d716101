// Stand-in for the platform's ArcGISTileDataSource: an exploded folder or compact V2 bundles under _alllayers.
package com.garralin.adf.gis.tile.arcgis;

import com.garralin.adf.gis.tile.FolderTileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ArcGISTileDataSource extends FolderTileDataSource {
    /** A bundle holds 128×128 tiles; its 64-byte header is followed by one 8-byte index entry per tile. */
    private static final int SIDE = 128;
    private static final int HEADER = 64;
    private static final int INDEX = SIDE * SIDE * 8;

    public ArcGISTileDataSource(String path) {
        super(path);
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        new File(root, "_alllayers").mkdirs();
        return super.createDataset(meta);
    }

    @Override
    protected File tileFile(int level, int row, int col) {
        return new File(root, String.format("_alllayers/L%02d/R%08x/C%08x.%s", level, row, col, meta.getFormat()));
    }

    @Override
    protected Class<? extends TileMeta> metaClass() {
        return ArcGISTileMeta.class;
    }

    private boolean compact() {
        return ((ArcGISTileMeta) meta).getStorageFormat() == ArcGISTileStorageFormat.Compact;
    }

    private File bundle(int level, int row, int col) {
        return new File(root, String.format("_alllayers/L%02d/R%04xC%04x.bundle", level, row - row % SIDE, col - col % SIDE));
    }

    /** Position of the tile's index entry in its bundle. */
    private static long entryPosition(int row, int col) {
        return HEADER + 8L * ((row % SIDE) * SIDE + col % SIDE);
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        if (!compact()) {
            return super.getTile(level, row, col);
        }
        File file = bundle(level, row, col);
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(entryPosition(row, col));
            long entry = Long.reverseBytes(raf.readLong());
            int size = (int) (entry >>> 40);
            if (size == 0) {
                return null;
            }
            byte[] data = new byte[size];
            raf.seek(entry & 0xFFFFFFFFFFL);
            raf.readFully(data);
            return new TileData(level, row, col, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeTile(TileData tileData, boolean overwrite) {
        if (!compact()) {
            super.writeTile(tileData, overwrite);
            return;
        }
        File file = bundle(tileData.getLevel(), tileData.getRow(), tileData.getCol());
        file.getParentFile().mkdirs();
        byte[] data = tileData.getData();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            if (raf.length() == 0) {
                // version, records, max tile size, offset bytes, slack, file size, user header offset and size,
                // then the legacy fields and the index size
                raf.write(ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).putInt(3).putInt(SIDE * SIDE)
                        .putInt(0).putInt(5).putLong(0).putLong(HEADER + INDEX).putLong(40).putInt(20 + INDEX)
                        .putInt(3).putInt(16).putInt(SIDE * SIDE).putInt(5).putInt(INDEX).array());
                raf.setLength(HEADER + INDEX);
            }
            long position = entryPosition(tileData.getRow(), tileData.getCol());
            raf.seek(position);
            if (!overwrite && raf.readLong() != 0) {
                return;
            }
            // the tile goes to the end, after its 4-byte length; its entry holds a 40-bit offset and a 24-bit size
            long offset = raf.length() + 4;
            raf.seek(offset - 4);
            raf.writeInt(Integer.reverseBytes(data.length));
            raf.write(data);
            raf.seek(position);
            raf.writeLong(Long.reverseBytes(offset | ((long) data.length << 40)));
            raf.seek(8);
            int max = Integer.reverseBytes(raf.readInt());
            raf.seek(8);
            raf.writeInt(Integer.reverseBytes(Math.max(max, data.length)));
            raf.seek(24);
            raf.writeLong(Long.reverseBytes(raf.length()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
