/*
 * Tests the app's database layer directly through a DaoSession opened on the app's database file,
 * plus parsing the points reply from the test server. Each relation test inserts rows, including a
 * decoy tied to a different key, then clears the session so reads come back from SQLite and the
 * lazy to-many lists are resolved afresh. Assertions check that only rows with the matching key
 * return and that updates keep the row's key.
 */
package pl.pelvovik;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import pl.pelvovik.api.ApiConnect;
import pl.pelvovik.database.CommentNews;
import pl.pelvovik.database.CommentPoint;
import pl.pelvovik.database.CommentRoute;
import pl.pelvovik.database.DaoMaster;
import pl.pelvovik.database.DaoSession;
import pl.pelvovik.database.News;
import pl.pelvovik.database.Picture;
import pl.pelvovik.database.PictureRoute;
import pl.pelvovik.database.Point;
import pl.pelvovik.database.PointDao;
import pl.pelvovik.database.Route;
import pl.pelvovik.models.Points;

/** The relations and keys that the screens rest on, through the app's own DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Opened anew before each test; the point helper and every DAO call go through it.
     */
    private DaoSession session;

    @Before
    public void openDatabase() {
        // The final count check relies on this database holding no rows from earlier tests when
        // each test starts.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "ogarnij-miasto-db", null)
                .getWritableDatabase();
        session = new DaoMaster(db).newSession();
    }

    @Test
    public void pointsReplyParsesWithPictures() throws Exception {
        // The server is obtained before the request so that getResponse has something to answer.
        TestApi.server();
        String reply = ApiConnect.getResponse(RuntimeEnvironment.getApplication(), ApiConnect.API_POINTS + "?cityId=1");
        Points points = new Gson().fromJson(reply, Points.class);
        assertTrue(points.getOverallCount() > 0);
        Point first = points.getRouteObjects().get(0);
        // A parsed point carries the same value in its id and in its pointId key.
        assertEquals(first.getId(), first.getPointId());
        assertFalse(first.getPicturesApi().isEmpty());
        assertTrue(first.getPicturesApi().get(0).startsWith(TestApi.server().getBaseAddress() + "Pictures/"));
    }

    private Point point(long id, String name) {
        // The null first argument leaves the row key to the database, and insert sets it on the
        // returned object, which later tests read through getPointId.
        Point p = new Point(null, id, null, null, null, null, "opis", 6, name, 1, null, "52.23;21.01", null, null, null, null, null, 0);
        session.getPointDao().insert(p);
        return p;
    }

    @Test
    public void pointRelationsComeBackAfterStoring() {
        Point p = point(7, "Syrenka");
        point(8, "Other");
        // Pictures link to the point through its row key, while comments below link through the
        // point's own id 7.
        session.getPictureDao().insert(new Picture(null, "http://x/a.png", p.getPointId()));
        session.getPictureDao().insert(new Picture(null, "http://x/b.png", 999L));
        session.getCommentPointDao().insert(new CommentPoint(null, "2024-05-01T10:00:00", 1L, "Nice", 7));
        session.getCommentPointDao().insert(new CommentPoint(null, "2024-05-01T10:00:00", 1L, "Elsewhere", 8));
        // clear drops the session's cached entities so the following reads come from SQLite.
        session.clear();

        Point read = session.getPointDao().queryBuilder().where(PointDao.Properties.Id.eq(7)).unique();
        assertEquals(1, read.getPicturesPoint().size());
        assertEquals("http://x/a.png", read.getPicturesPoint().get(0).getUrl());
        assertEquals(1, read.getPointComments().size());
        assertEquals("Nice", read.getPointComments().get(0).getContent());
        // A point created outside any session yields an empty picture list rather than failing.
        assertTrue(new Point().getPicturesPoint().isEmpty()); // a point with no session has none to load
    }

    @Test
    public void routeRelationsComeBackAfterStoring() {
        session.getRouteDao().insert(new Route(3L, "Trasa", "d", null, 6, null, null, null, null, "52.23;21.01"));
        session.getPictureRouteDao().insert(new PictureRoute(null, "http://x/r.png", 3));
        // The picture and comment lists resolve by route id 3, so the row for route 4 must not
        // appear.
        session.getPictureRouteDao().insert(new PictureRoute(null, "http://x/q.png", 4));
        session.getCommentRouteDao().insert(new CommentRoute(null, "2024-05-01T10:00:00", 2L, "Long walk", 3));
        session.clear();

        Route read = session.getRouteDao().load(3L);
        assertEquals(1, read.getPictures().size());
        assertEquals("http://x/r.png", read.getPictures().get(0).getUrl());
        assertEquals("Long walk", read.getRouteComments().get(0).getContent());
    }

    @Test
    public void newsRelationsComeBackAfterStoring() {
        Point p = point(11, "Kino");
        // The news link is stored on the point, so the news finds its points by their newsId of 4,
        // and point 12, which has none, is left out.
        p.setNewsId(4);
        session.getPointDao().update(p);
        point(12, "Not in the news");
        News news = new News(4L, "Premiera", "tekst", "2024-05-01T10:00:00", 6, null, null, null);
        session.getNewsDao().insert(news);
        session.getCommentNewsDao().insert(new CommentNews(null, "2024-05-01T10:00:00", 2L, "Byłem", 4));
        session.clear();

        News read = session.getNewsDao().load(4L);
        assertEquals(1, read.getNewsPoint().size());
        assertEquals("Kino", read.getNewsPoint().get(0).getName());
        assertEquals("Byłem", read.getNewsComments().get(0).getContent());
    }

    @Test
    public void pointKeepsKeyAndFavouriteThroughUpdate() {
        Point p = point(21, "Park");
        Long key = p.getPointId();
        assertNotNull(key);
        p.setFavourite(1);
        p.setName("Park Skaryszewski");
        // update works on the entity itself because insert attached it to the session.
        p.update();
        session.clear();

        Point read = session.getPointDao().queryBuilder().where(PointDao.Properties.Favourite.eq(1)).unique();
        assertEquals(key, read.getPointId());
        assertEquals(Long.valueOf(21), read.getId());
        assertEquals("Park Skaryszewski", read.getName());
        // A count of 1 shows that the update rewrote the existing row instead of adding a new one.
        assertEquals(1, session.getPointDao().count());
    }
}
