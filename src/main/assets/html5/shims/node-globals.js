// The globals a page made for NW.js or Electron expects of Node.
window.global = window.global || window;
window.process = window.process || { platform: "win32", arch: "x64", env: {}, argv: [], versions: { node: "18.0.0" },
  cwd: function () { return "/"; }, on: function () {}, nextTick: function (f) { Promise.resolve().then(f); } };
