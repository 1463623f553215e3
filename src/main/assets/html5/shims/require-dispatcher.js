// Node's require() for pages made for NW.js or Electron: the modules the other shims register.
(function (j) {
  j.modules = j.modules || {};
  window.require = window.require || function (name) {
    var key = String(name).replace(/^node:/, "");
    if (key in j.modules) return j.modules[key];
    throw new Error("Cannot find module '" + name + "'");
  };
})(window.__jalmetra = window.__jalmetra || {});
