/*
 * Marks an entity as a command through isCommand, with persistence chosen per instance; the
 * key-only form is a non-persistent string entity with an empty default and range 0..0.
 */
package dorravik.ca.remoteprompter.Store;

class EntityCommand extends Entity {

        EntityCommand(String key) {
            super(false,key,"", 0, 0, false, false);
        }

        EntityCommand(boolean isPersist, String key, int default_value, int min, int max, boolean forceUpdate) {
            super(true, key, String.valueOf(default_value),min, max,forceUpdate, isPersist);
        }
        EntityCommand(boolean isPersist, String key, String default_value, int max, boolean forceUpdate) {
            super(false, key, default_value, 0,max, forceUpdate, isPersist);
        }
        @Override
        public boolean isCommand() { return true; }

}
