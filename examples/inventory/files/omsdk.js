/* Stand-in for the OM SDK script: it only marks the page as having loaded it. */ window.omsdkStandIn = true;
