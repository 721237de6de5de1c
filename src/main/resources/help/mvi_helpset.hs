<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- The JavaHelp set of the field help buttons (util.MVPHelpButton): only the map of help ids. -->
<helpset version="2.0">
  <title>MarkVision</title>
  <maps>
    <mapref location="mvi_map.jhm"/>
  </maps>
</helpset>
