// MRAID 3.0 for Valvonex ads: window.mraid for the creative, valvonex.sdk for the SDK's calls,
// both over the native bridge ValvonexMraidJsBridge.
(function (global) {
    var valvonex = global.valvonex = global.valvonex || {};
    if (valvonex.sdk && global.mraid) {
        return;
    }

    var EVENTS = ['ready', 'error', 'stateChange', 'viewableChange', 'sizeChange', 'exposureChange',
        'audioVolumeChange'];
    var CLOSE_POSITIONS = ['top-left', 'top-center', 'top-right', 'center', 'bottom-left', 'bottom-center',
        'bottom-right'];
    var WEEK_DAYS = ['SU', 'MO', 'TU', 'WE', 'TH', 'FR', 'SA'];
    var EVENT_STATUS = {tentative: 0, confirmed: 1, cancelled: 2};
    var CALENDAR_EVENTS_URI = 'content://com.android.calendar/events';

    var state = 'loading';
    var placementType = 'inline';
    var layoutRules = {};
    var readyFired = false;
    var viewable = false;
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var currentPosition = copy(defaultPosition);
    var resizedPosition = null;
    var listeners = {};
    var expandProperties = null;
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var resizeProperties = null;

    function bridge() {
        return global.ValvonexMraidJsBridge;
    }

    function toText(value) {
        return value === null || value === undefined ? null : String(value);
    }

    function parseJson(value) {
        var text = toText(value);
        return text === null ? null : JSON.parse(text);
    }

    function copy(object) {
        var result = {};
        for (var key in object) {
            if (object.hasOwnProperty(key)) {
                result[key] = object[key];
            }
        }
        return result;
    }

    function fire(event, args) {
        var eventListeners = (listeners[event] || []).slice();
        for (var i = 0; i < eventListeners.length; i++) {
            try {
                eventListeners[i].apply(null, args || []);
            } catch (e) {
                if (global.console) {
                    global.console.log('MRAID ' + event + ' listener failed: ' + e);
                }
            }
        }
    }

    function fireError(message, action) {
        fire('error', [message, action]);
    }

    function setState(newState, position) {
        state = newState;
        fire('stateChange', [state]);
        if (position) {
            currentPosition = copy(position);
            fire('sizeChange', [position.width, position.height]);
        }
    }

    function isNumber(value) {
        return typeof value === 'number' && !isNaN(value);
    }

    // ---- The SDK's calls into the page (MraidFacade.run) ----

    valvonex.sdk = {
        init: function (adType, constants) {
            placementType = adType === 'INTERSTITIAL' ? 'interstitial' : 'inline';
            layoutRules = constants || {};
        },

        onHostReady: function (position) {
            var wasLoading = state === 'loading';
            defaultPosition = copy(position);
            if (wasLoading) {
                currentPosition = copy(position);
                state = 'default';
            }
            if (!readyFired) {
                readyFired = true;
                fire('ready');
            }
            if (wasLoading) {
                fire('stateChange', [state]);
            }
        },

        onExposureUpdated: function (x, y, width, height) {
            var ad = currentPosition;
            var adArea = ad.width * ad.height;
            var visibleArea = width * height;
            var percentage = adArea > 0 ? Math.min(100, Math.round(visibleArea / adArea * 10000) / 100) : 0;
            var visibleRectangle = null;
            if (visibleArea > 0) {
                visibleRectangle = {
                    x: Math.max(0, Math.min(x - ad.x, ad.width - width)),
                    y: Math.max(0, Math.min(y - ad.y, ad.height - height)),
                    width: width,
                    height: height
                };
            }
            if ((percentage > 0) !== viewable) {
                viewable = percentage > 0;
                fire('viewableChange', [viewable]);
            }
            fire('exposureChange', [percentage, visibleRectangle, null]);
        },

        onVolumeChanged: function (volume) {
            fire('audioVolumeChange', [isNumber(volume) ? volume : null]);
        },

        onAdExpanded: function () {
            var maxSize = mraid.getMaxSize();
            setState('expanded', {x: 0, y: 0, width: maxSize.width, height: maxSize.height});
        },

        onAdCollapsed: function () {
            setState('default', defaultPosition);
        },

        onAdResized: function () {
            setState('resized', resizedPosition);
        },

        onAdDismissed: function () {
            setState('hidden');
        },

        onAdFailedToExpand: function (message) {
            fireError(message, 'expand');
        },

        onAdSizeChangedDueToDeviceRotation: function () {
            currentPosition = mraid.getCurrentPosition();
            if (state === 'default') {
                defaultPosition = copy(currentPosition);
            }
            fire('sizeChange', [currentPosition.width, currentPosition.height]);
        },

        failAd: function () {
            bridge().failAd();
        }
    };

    // ---- Helpers of window.mraid ----

    function closeRules(position) {
        var vertical = position.indexOf('top') === 0 ? layoutRules.ALIGN_PARENT_TOP
            : position.indexOf('bottom') === 0 ? layoutRules.ALIGN_PARENT_BOTTOM : layoutRules.CENTER_IN_PARENT;
        var horizontal = /left$/.test(position) ? layoutRules.ALIGN_PARENT_LEFT
            : /right$/.test(position) ? layoutRules.ALIGN_PARENT_RIGHT
                : position === 'center' ? layoutRules.CENTER_IN_PARENT : layoutRules.CENTER_HORIZONTAL;
        return [vertical, horizontal];
    }

    function toMillis(value) {
        return isNumber(value) ? value : new Date(value).getTime();
    }

    function toRruleDate(millis) {
        return new Date(millis).toISOString().replace(/[-:]/g, '').replace(/\.\d{3}/, '');
    }

    function toRrule(rule) {
        var parts = ['FREQ=' + String(rule.frequency).toUpperCase()];
        var days = [];
        if (isNumber(rule.interval) && rule.interval > 1) {
            parts.push('INTERVAL=' + rule.interval);
        }
        if (rule.expires) {
            parts.push('UNTIL=' + toRruleDate(toMillis(rule.expires)));
        }
        for (var i = 0; rule.daysInWeek && i < rule.daysInWeek.length; i++) {
            days.push(WEEK_DAYS[rule.daysInWeek[i]]);
        }
        if (days.length > 0) {
            parts.push('BYDAY=' + days.join(','));
        }
        if (rule.daysInMonth && rule.daysInMonth.length > 0) {
            parts.push('BYMONTHDAY=' + rule.daysInMonth.join(','));
        }
        return parts.join(';');
    }

    function putTyped(values, key, type, value) {
        if (value !== undefined && value !== null) {
            values[key] = {type: type, value: value};
        }
    }

    // ---- window.mraid ----

    var mraid = global.mraid = {
        getVersion: function () {
            return '3.0';
        },

        getState: function () {
            return state;
        },

        getPlacementType: function () {
            return placementType;
        },

        isViewable: function () {
            return viewable;
        },

        addEventListener: function (event, listener) {
            if (EVENTS.indexOf(event) < 0 || typeof listener !== 'function') {
                fireError('Cannot add listener for event ' + event, 'addEventListener');
                return;
            }
            listeners[event] = listeners[event] || [];
            if (listeners[event].indexOf(listener) < 0) {
                listeners[event].push(listener);
            }
        },

        removeEventListener: function (event, listener) {
            if (!listeners[event]) {
                return;
            }
            if (listener === undefined) {
                delete listeners[event];
            } else if (listeners[event].indexOf(listener) >= 0) {
                listeners[event].splice(listeners[event].indexOf(listener), 1);
            }
        },

        open: function (url) {
            if (!bridge().hasRecentUserInteraction()) {
                fireError('open() needs a recent user tap', 'open');
                return;
            }
            bridge().openUrl(url);
        },

        close: function () {
            if (state === 'expanded') {
                if (placementType === 'interstitial') {
                    bridge().dismissExpandedAd();
                } else {
                    bridge().collapseExpandedAd();
                }
            } else if (state === 'resized') {
                bridge().collapseResizedAd();
            } else if (state === 'default') {
                bridge().dismissAd();
            }
        },

        unload: function () {
            bridge().dismissAd();
        },

        expand: function (url) {
            if (state !== 'default' || placementType !== 'inline') {
                fireError('Cannot expand in state ' + state + ' with placement ' + placementType, 'expand');
                return;
            }
            var properties = mraid.getExpandProperties();
            bridge().expandAd(url || '', properties.width, properties.height, properties.useCustomClose,
                orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
        },

        getExpandProperties: function () {
            if (expandProperties === null) {
                var maxSize = mraid.getMaxSize();
                expandProperties = {width: maxSize.width, height: maxSize.height, useCustomClose: false,
                    isModal: true};
            }
            return copy(expandProperties);
        },

        setExpandProperties: function (properties) {
            var current = mraid.getExpandProperties();
            if (isNumber(properties.width)) {
                current.width = properties.width;
            }
            if (isNumber(properties.height)) {
                current.height = properties.height;
            }
            if (typeof properties.useCustomClose === 'boolean') {
                current.useCustomClose = properties.useCustomClose;
            }
            expandProperties = current;
        },

        getOrientationProperties: function () {
            return copy(orientationProperties);
        },

        setOrientationProperties: function (properties) {
            if (typeof properties.allowOrientationChange === 'boolean') {
                orientationProperties.allowOrientationChange = properties.allowOrientationChange;
            }
            if (['portrait', 'landscape', 'none'].indexOf(properties.forceOrientation) >= 0) {
                orientationProperties.forceOrientation = properties.forceOrientation;
            }
            // The rules are for an expanded ad: expand() hands them on, and only then do they apply.
            if (state === 'expanded') {
                bridge().setOrientationRules(orientationProperties.allowOrientationChange,
                    orientationProperties.forceOrientation);
            }
        },

        getResizeProperties: function () {
            return resizeProperties === null ? {customClosePosition: 'top-right', allowOffscreen: true}
                : copy(resizeProperties);
        },

        setResizeProperties: function (properties) {
            if (!properties || !isNumber(properties.width) || !isNumber(properties.height)
                    || properties.width < 50 || properties.height < 50) {
                fireError('Resize width and height must be numbers of at least 50', 'setResizeProperties');
                return;
            }
            var closePosition = properties.customClosePosition || 'top-right';
            if (CLOSE_POSITIONS.indexOf(closePosition) < 0) {
                fireError('Unknown customClosePosition ' + closePosition, 'setResizeProperties');
                return;
            }
            resizeProperties = {
                width: properties.width,
                height: properties.height,
                offsetX: properties.offsetX || 0,
                offsetY: properties.offsetY || 0,
                customClosePosition: closePosition,
                allowOffscreen: properties.allowOffscreen !== false
            };
        },

        resize: function () {
            if (state !== 'default' && state !== 'resized') {
                fireError('Cannot resize in state ' + state, 'resize');
                return;
            }
            if (resizeProperties === null) {
                fireError('Resize properties are not set', 'resize');
                return;
            }
            var p = resizeProperties;
            var x = defaultPosition.x + p.offsetX;
            var y = defaultPosition.y + p.offsetY;
            if (!p.allowOffscreen) {
                var maxSize = mraid.getMaxSize();
                if (p.width > maxSize.width || p.height > maxSize.height) {
                    fireError('Resized ad does not fit on the screen', 'resize');
                    return;
                }
                x = Math.max(0, Math.min(x, maxSize.width - p.width));
                y = Math.max(0, Math.min(y, maxSize.height - p.height));
            }
            var rules = closeRules(p.customClosePosition);
            resizedPosition = {x: x, y: y, width: p.width, height: p.height};
            bridge().resizeAd(p.width, p.height, x, y, rules[0], rules[1]);
        },

        getCurrentPosition: function () {
            return parseJson(bridge().getCurrentPosition());
        },

        getDefaultPosition: function () {
            return copy(defaultPosition);
        },

        getMaxSize: function () {
            return parseJson(bridge().getMaxSize());
        },

        getScreenSize: function () {
            return parseJson(bridge().getScreenSize());
        },

        getCurrentAppOrientation: function () {
            var screenSize = mraid.getScreenSize();
            return {
                orientation: screenSize.width > screenSize.height ? 'landscape' : 'portrait',
                locked: !bridge().isAutoRotateEnabled() || !orientationProperties.allowOrientationChange
            };
        },

        supports: function (feature) {
            return bridge().supports(feature) === true;
        },

        storePicture: function (url) {
            if (!bridge().requestUserPermission('Save picture', 'Save this picture to your photos?')) {
                fireError('The user declined to store the picture', 'storePicture');
            } else if (!bridge().storePicture(url)) {
                fireError('The picture could not be stored', 'storePicture');
            }
        },

        createCalendarEvent: function (params) {
            var begin = params ? toMillis(params.start) : NaN;
            var end = params && params.end ? toMillis(params.end) : undefined;
            if (isNaN(begin) || (end !== undefined && isNaN(end))) {
                fireError('A calendar event needs valid start and end dates', 'createCalendarEvent');
                return;
            }
            var extras = {};
            putTyped(extras, 'title', 'String', params.summary);
            putTyped(extras, 'description', 'String', params.description);
            putTyped(extras, 'eventLocation', 'String', params.location);
            putTyped(extras, 'beginTime', 'Long', begin);
            putTyped(extras, 'endTime', 'Long', end);
            putTyped(extras, 'availability', 'Integer',
                params.transparency ? (params.transparency === 'transparent' ? 1 : 0) : null);
            putTyped(extras, 'rrule', 'String', params.recurrence ? toRrule(params.recurrence) : null);

            var id = toText(bridge().startActivity('android.intent.action.INSERT', CALENDAR_EVENTS_URI,
                JSON.stringify(extras)));
            if (id === null) {
                fireError('The calendar event was not created', 'createCalendarEvent');
                return;
            }

            var values = {};
            putTyped(values, 'eventStatus', 'Integer', EVENT_STATUS[params.status]);
            putTyped(values, 'hasAlarm', 'Boolean', params.reminder ? true : null);
            if (JSON.stringify(values) !== '{}'
                    && !bridge().updateContentResolver(CALENDAR_EVENTS_URI + '/' + id, null, JSON.stringify(values))) {
                fireError('The calendar event could not be updated', 'createCalendarEvent');
            }
        },

        getLocation: function () {
            var location = parseJson(bridge().getLocation());
            if (location === null) {
                return null;
            }
            return {
                lat: location.lat,
                lon: location.lon,
                type: 1,
                accuracy: location.accuracy,
                lastfix: Math.round((new Date().getTime() - location.time) / 1000)
            };
        }
    };

    global.MRAID_ENV = {
        version: '3.0',
        sdk: 'Valvonex',
        sdkVersion: toText(bridge().getSdkVersion()),
        appId: toText(bridge().getAppId()),
        ifa: toText(bridge().getAdid()),
        limitAdTracking: bridge().getLimitAdTracking() === true,
        coppa: toText(bridge().getCoppa()) === 'true'
    };
})(typeof window !== 'undefined' ? window : this);
