// Construct: its runtime keeps running with the page hidden behind the app's menus, as on a desktop.
(function () {
  Object.defineProperty(document, "hidden", { get: function () { return false; } });
  Object.defineProperty(document, "visibilityState", { get: function () { return "visible"; } });
})();
