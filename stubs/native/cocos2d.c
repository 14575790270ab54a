/*
 * Stand-in for the Cocos2d-x engine's native library, libcocos2d.so: loadable, and empty. The
 * engine itself is not rebuilt here.
 */
int cocos2d_stand_in = 0;
