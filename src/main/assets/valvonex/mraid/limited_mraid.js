// Defines the valvonex namespace before mraid.js arrives, so the SDK's guarded calls find it.
(function (global) {
    global.valvonex = global.valvonex || {};
})(typeof window !== 'undefined' ? window : this);
