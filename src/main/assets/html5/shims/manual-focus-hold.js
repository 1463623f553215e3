// The page keeps focus while the app's own menus show over it, so the game doesn't pause itself.
(function () {
  document.hasFocus = function () { return true; };
  window.addEventListener("blur", function (e) { e.stopImmediatePropagation(); }, true);
})();
