// The controller the host synthesises is the page's first gamepad.
(function (j) {
  var own = navigator.getGamepads ? navigator.getGamepads.bind(navigator) : function () { return []; };
  navigator.getGamepads = function () { return j.pads && j.pads.some(Boolean) ? j.pads.slice() : own(); };
})(window.__jalmetra = window.__jalmetra || {});
