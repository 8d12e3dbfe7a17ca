// The page side of the app: the hooks the Java side calls, answered through Android.getAndroidFunction.
function call(func, data) { return Android.getAndroidFunction(func, data === undefined ? "" : data); }
function show(text) { document.getElementById("status").textContent = text; }
var MAIN = {
  backPressed: function () { call("BackPressed"); },
  appStatus: function (status) { show("status: " + status); },
  myLocation: function (lat, lon, accuracy) { show("location: " + lat + ", " + lon + " (" + accuracy + " m)"); },
  newToken: function (token) { show("token: " + token); },
  clickConfBtn: function () { show("conf"); },
  clickProfileBtn: function () { show("profile"); }
};
var TRACK = { recBtn: function (state) { show("track: " + state); } };
var AND = { ChangePrefs: function (prefs) { show("prefs: " + prefs); } };
function clearCache() { localStorage.clear(); }
window.onload = function () { call("loadScript"); show(call("GetPrefs")); };
