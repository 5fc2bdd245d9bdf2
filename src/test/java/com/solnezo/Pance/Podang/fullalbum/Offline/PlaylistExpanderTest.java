/*
 * Checks how Playlist.PlaylistExpander turns typed entries into tracks. A local HTTP server serves
 * an RSS feed with two enclosures, and an asset, a feed and a stream entry are expanded together.
 * An unreadable feed is expected to make build() return null.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    @Test
    public void aFeedEntryExpandsIntoTheTracksItsFeedLists() throws Exception {
        // Port 0 picks a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has two items: the first has a description and a typed enclosure, the
            // second only an enclosure URL.
            byte[] body = ("<rss><channel><title>Feed</title><item><title>Episode 1</title><description>One</description>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Three entries become four tracks: the asset at 0, the feed's two episodes at 1 and
            // 2, and the stream at 3.
            Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(
                    new String[] {"a.ogg", base + "/feed.xml", base + "/live"}, new String[] {"A", "Feed", "Live"},
                    new String[] {"", "", ""}, new String[] {"asset", "feed", "stream"}).build();
            assertEquals(4, playlist.size());
            assertEquals("Episode 1", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1/e2.mp3", playlist.getItem(2).uri);
            // Episode enclosures are downloadable, while the bundled asset is not.
            assertTrue(playlist.getItem(2).isDownloadable() && !playlist.getItem(0).isDownloadable());
            // The "stream" entry becomes a live-stream source, which is not downloadable.
            assertTrue(playlist.getItem(3).source.isLiveStream() && !playlist.getItem(3).isDownloadable());
            // A feed that cannot be read fails the expansion (the manager's ERROR_EXPANDING).
            assertNull(new Playlist.PlaylistExpander("id", "folder").expand(new String[] {base + "/missing.xml"},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"feed"}).build());
        } finally {
            // Runs even when an assertion fails, so the port is always released.
            server.stop(0);
        }
    }
}
