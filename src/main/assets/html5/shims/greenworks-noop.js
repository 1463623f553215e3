// Greenworks (Steamworks for NW.js): present, doing nothing.
window.__jalmetra.modules.greenworks = {
  init: function () { return false; }, initAPI: function () { return false; }, isSteamRunning: function () { return false; },
  activateAchievement: function (name, ok) { if (ok) ok(); }, getSteamId: function () { return { screenName: "" }; },
  on: function () {}, saveTextToFile: function (n, t, ok, fail) { if (fail) fail("no Steam"); },
};
