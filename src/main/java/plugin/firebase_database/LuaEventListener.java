/*
 * Handle the loader keeps for each watch so it can detach either kind.
 */
package plugin.firebase_database;

interface LuaEventListener {
    void removeEventListener();
}
