var AppBuildNumber = "1";
