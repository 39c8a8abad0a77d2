// the game script on the server
var GAME_SCRIPT_VERSION = 2;
