// Steamworks for pages made for Steam (steamworks.js): the game's achievements and stats from the
// player's bridge (jalmetraSteam) when it gives one, else present and doing nothing.
(function (j) {
  var s = window.jalmetraSteam;
  var client = { achievement: { activate: function (n) { return s ? s.activate(n) : false; }, isActivated: function (n) { return s ? s.isActivated(n) : false; } },
    localplayer: { getName: function () { return ""; }, getSteamId: function () { return { steamId64: 0n }; } },
    cloud: { isEnabledForApp: function () { return false; } },
    stats: { getInt: function (n) { return s ? s.getStatInt(n) : 0; }, setInt: function (n, v) { return s ? s.setStatInt(n, v) : false; }, store: function () { return s ? s.store() : false; } } };
  j.modules["steamworks.js"] = { init: function () { return client; }, electronEnableSteamOverlay: function () {} };
})(window.__jalmetra);
