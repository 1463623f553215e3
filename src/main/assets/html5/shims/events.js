// Node's events: an EventEmitter.
(function () {
  function EventEmitter() { this._events = {}; }
  EventEmitter.prototype.on = EventEmitter.prototype.addListener = function (n, f) { (this._events[n] = this._events[n] || []).push(f); return this; };
  EventEmitter.prototype.once = function (n, f) { var self = this; function g() { self.off(n, g); f.apply(self, arguments); } return this.on(n, g); };
  EventEmitter.prototype.off = EventEmitter.prototype.removeListener = function (n, f) { this._events[n] = (this._events[n] || []).filter(function (x) { return x !== f; }); return this; };
  EventEmitter.prototype.emit = function (n) { var a = [].slice.call(arguments, 1), self = this; var l = this._events[n] || []; l.slice().forEach(function (f) { f.apply(self, a); }); return l.length > 0; };
  EventEmitter.EventEmitter = EventEmitter;
  window.__jalmetra.modules.events = EventEmitter;
})();
