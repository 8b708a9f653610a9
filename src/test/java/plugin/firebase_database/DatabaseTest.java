/*
 * Tests the plugin.firebase_database Lua module through the engine. Each test starts a fresh Lua
 * state and defines record, which appends one line per callback to the global log. It then runs
 * Lua calls and compares the joined log. Tables are logged as the word table and other values
 * through tostring. log() idles the main looper first, so queued callbacks have run before the log
 * is read.
 */
package plugin.firebase_database;

import static org.junit.Assert.assertEquals;

import org.fenvedor.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        Engine.start();
        // select('#', ...) counts trailing nils, so a callback given (true, nil) logs "true nil"
        // rather than "true", and one given a single nil logs "nil".
        Engine.run("db = require 'plugin.firebase_database'; log = {}; function record(...) local s = {}"
                + " for i = 1, select('#', ...) do local v = select(i, ...); s[i] = type(v) == 'table' and 'table' or tostring(v) end"
                + " log[#log + 1] = table.concat(s, ' ') end", "=setup");
    }

    private static String log() {
        // The condition is always false, so this pumps the main looper for the full 200 ms;
        // callbacks for Lua only run while it is idled.
        Engine.loopUntil(() -> false, 200);
        return Engine.eval("table.concat(log, ', ')");
    }

    @Test
    public void valueWatchSeesWritesBelowIt() {
        Engine.run("db.addValueWatch({'value', 'players'}, function(ok, v) record(ok, v); players = v end)", "=watch");
        Engine.run("db.writeValue({'value', 'players', 'p1'}, {name = 'Ana', score = 3}, record)", "=write");
        // The watch fires with true and nil before anything exists under players, then with true
        // and the table after the write, and the write's own callback logs a single nil.
        assertEquals("true nil, true table, nil", log());
        assertEquals("Ana 3", Engine.eval("players.p1.name .. ' ' .. players.p1.score"));
    }

    @Test
    public void childWatchSeesAddedChangedRemovedUntilRemoved() {
        Engine.run("db.writeValue({'child', 'p1'}, 1, function() end); db.writeValue({'child', 'p2'}, 2, function() end)", "=write");
        Engine.run("id = db.addChildWatch({'child'}, record)", "=watch");
        Engine.run("db.writeValue({'child', 'p2'}, 5, record); db.writeValue({'child', 'p1'}, nil, record)", "=change");
        // Child events log name, key, value and previous sibling key: p1 has none, so nil; p2
        // follows p1. Each write callback adds "nil", and a removal carries no previous key.
        assertEquals("added p1 1 nil, added p2 2 p1, changed p2 5 p1, nil, removed p1 1, nil", log());
        Engine.run("log = {}; db.removeWatch(id); db.writeValue({'child', 'p3'}, 3, record)", "=unwatch");
        // Once the watch is removed only the write's own "nil" is logged; no child event for p3
        // arrives.
        assertEquals("nil", log());
    }

    @Test
    public void pushedKeysAreNewAndInOrder() {
        Engine.run("db.pushAndWriteValue({'log'}, 'a', function(k, e) first = k end); db.pushAndWriteValue({'log'}, 'b', function(k, e) second = k end)", "=push");
        // Called only so the push callbacks run and set first and second.
        log();
        // Lua compares the keys as strings, so this checks that the second pushed key sorts after
        // the first.
        assertEquals("true", Engine.eval("first < second"));
        Engine.run("db.addValueWatch({'log', second}, record)", "=watch");
        assertEquals("true b", log());
    }

    @Test
    public void badPathAndUnknownWatchRaise() {
        // eval keeps only pcall's first result, so "false" means the call raised: a non-string
        // path element (true) and an id that addChildWatch never returned both do.
        assertEquals("false", Engine.eval("pcall(db.writeValue, {'a', true}, 1, record)"));
        assertEquals("false", Engine.eval("pcall(db.removeWatch, 'unknown')"));
    }
}
