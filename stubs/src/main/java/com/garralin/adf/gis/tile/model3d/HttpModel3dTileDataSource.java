// Stand-in for the platform's HttpModel3dTileDataSource: reads a 3D Tiles tileset.json over HTTP, tile by tile.
package com.garralin.adf.gis.tile.model3d;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class HttpModel3dTileDataSource implements ITileDataSource {
    private final URI url;
    private final HttpClient client = HttpClient.newHttpClient();
    private JSONObject tileset;

    public HttpModel3dTileDataSource(String url) {
        this.url = URI.create(url);
    }

    @Override
    public boolean connect() {
        try {
            tileset = JSON.parseObject(new String(fetch(url), StandardCharsets.UTF_8));
            return tileset != null && tileset.getJSONObject("root") != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public ITileDataset getDataset(String name) {
        return tileset == null ? null : new Dataset();
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }

    private byte[] fetch(URI uri) {
        try {
            HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new RuntimeException("HTTP " + response.statusCode() + ": " + uri);
            }
            return response.body();
        } catch (java.io.IOException e) {
            throw new RuntimeException(uri + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** A tile still to be read: its node, the tileset file it stands in and its depth. */
    private static final class Entry {
        final JSONObject tile;
        final URI base;
        final int depth;

        Entry(JSONObject tile, URI base, int depth) {
            this.tile = tile;
            this.base = base;
            this.depth = depth;
        }
    }

    private class Dataset implements IModel3dTileDataset {
        private final Deque<Entry> pending = new ArrayDeque<>();
        private IGeometry filter;

        @Override
        public TileMeta getTileMeta() {
            TileMeta meta = new TileMeta();
            meta.setName(url.getPath());
            JSONArray region = region(tileset.getJSONObject("root"));
            if (region != null) {
                meta.setXmin(Math.toDegrees(region.getDoubleValue(0)));
                meta.setYmin(Math.toDegrees(region.getDoubleValue(1)));
                meta.setXmax(Math.toDegrees(region.getDoubleValue(2)));
                meta.setYmax(Math.toDegrees(region.getDoubleValue(3)));
            }
            return meta;
        }

        @Override
        public void setGeometryFilter(IGeometry geometry) {
            this.filter = geometry;
        }

        @Override
        public void resetReading() {
            pending.clear();
            pending.push(new Entry(tileset.getJSONObject("root"), url, 0));
        }

        /** Depth first; level is the depth, path the content relative to the tileset, tileJson the node without content and children. */
        @Override
        public TileData nextTileData() {
            while (!pending.isEmpty()) {
                Entry entry = pending.pop();
                if (!meetsFilter(entry.tile)) {
                    continue;
                }
                List<Entry> children = new ArrayList<>();
                JSONArray own = entry.tile.getJSONArray("children");
                if (own != null) {
                    own.forEach(child -> children.add(new Entry((JSONObject) child, entry.base, entry.depth + 1)));
                }
                JSONObject node = (JSONObject) entry.tile.clone();
                node.remove("children");
                JSONObject content = (JSONObject) node.remove("content");
                String uri = content == null ? null : content.getString(content.containsKey("uri") ? "uri" : "url");
                TileData tileData = new TileData();
                tileData.setLevel(entry.depth);
                if (uri != null) {
                    URI contentUrl = entry.base.resolve(uri);
                    if (contentUrl.getPath().toLowerCase().endsWith(".json")) {
                        JSONObject nested = JSON.parseObject(new String(fetch(contentUrl), StandardCharsets.UTF_8));
                        children.add(new Entry(nested.getJSONObject("root"), contentUrl, entry.depth + 1));
                    } else {
                        tileData.setPath(url.resolve(".").relativize(contentUrl).getPath());
                        tileData.setData(fetch(contentUrl));
                    }
                }
                for (int i = children.size() - 1; i >= 0; i--) {
                    pending.push(children.get(i));
                }
                tileData.setTileJson(node.toJSONString());
                return tileData;
            }
            return null;
        }

        private boolean meetsFilter(JSONObject tile) {
            JSONArray region = region(tile);
            if (filter == null || region == null) {
                return true;
            }
            IGeometry box = GeometryFunc.createEnvelope(Math.toDegrees(region.getDoubleValue(0)), Math.toDegrees(region.getDoubleValue(1)),
                    Math.toDegrees(region.getDoubleValue(2)), Math.toDegrees(region.getDoubleValue(3)));
            return filter.getJts().intersects(box.getJts());
        }

        private JSONArray region(JSONObject tile) {
            JSONObject volume = tile.getJSONObject("boundingVolume");
            return volume == null ? null : volume.getJSONArray("region");
        }

        @Override
        public TileData getTile(int level, int row, int col) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeTile(TileData tileData, boolean overwrite) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void startWrite() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void commitWrite(boolean commit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateTileMeta(TileMeta meta) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ITileDataSource getDataSource() {
            return HttpModel3dTileDataSource.this;
        }
    }
}
